/*
 * Fills an explanation view for one question with up to four sections: the question itself, its
 * correct choices, an optional explanation block with a disagree link, and the popular answers
 * with each choice's percentage. The caller supplies the inflater, question, explanation layout
 * and listeners through setters, calls initialise once the child views exist, then calls refresh
 * to rebuild every section from that state. Rows inflated for choices are kept in lists and reused
 * across refreshes to avoid inflating again. Popular answers appear as one text row per choice, or
 * as image rows holding two choices each when the first choice has an image.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.utils.ArrayListUtils;
import com.meldenor.a.viewer.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The three lists act as caches of inflated rows that only grow; refresh looks up a cached row by
 * position and inflates a new one, which the getter methods append, when the position is past the
 * end.
 */
public class ExplanationLayoutV2 extends MeldenorLinearLayout implements QuestionLayoutInterface.questionLayout {
    
    /**
     * Every inflation in this class goes through this inflater, so setInflater must be called
     * before refresh or buildMyQuestionLayout.
     */
    LayoutInflater inflater;
    Question question;
    
    private TextView questionDividerText;
    private TextView correctAnswerDividerText;
    private TextView explanationDividerText;
    private TextView popularAnswersDividerText;
    
    private RelativeLayout questionDivider;
    private RelativeLayout correctAnswerDivider;
    private RelativeLayout explanationDivider;
    private RelativeLayout popularAnswersDivider;
    
    private MeldenorLinearLayout webViewparent;
    private MeldenorLinearLayout correctAnswerparent;
    private MeldenorLinearLayout explanationparent;
    private MeldenorLinearLayout popularAnswersparent;
    
    LinearLayout myAdLayout;
    /**
     * Read by refresh; setShowPopularAnswers also applies it straight to the views when they
     * exist.
     */
    boolean showPopularAnswers = true;
    
    QuestionLayout myQuestionLayout;
    
    private ExplanationLayout explanationLayout; 
    /**
     * Looked up by the index of the choice among all choices, not by how many correct rows came
     * before it.
     */
    ArrayList<MeldenorLinearLayout> answerLayouts = new ArrayList<MeldenorLinearLayout>();
    ArrayList<MeldenorRelativeLayout> popularAnswers = new ArrayList<MeldenorRelativeLayout>();
    ArrayList<MeldenorLinearLayout> popularImageAnswers = new ArrayList<MeldenorLinearLayout>();
    ArrayList<Choice>choices;
    
    private LinearLayout disagree;
    private TextView disagreeTextView;
    private OnClickListener disagreeListener;
    
    public ExplanationLayoutV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExplanationLayoutV2(Context context) {
        super(context);
    }
    
    /**
     * Must run after the children declared in the layout exist, since each lookup below is
     * dereferenced without a null check and a missing id throws here.
     */
    public void initialise(){
        
        myAdLayout = (LinearLayout) findViewById(R.id.adLayout);
        
        questionDivider = (RelativeLayout) findViewById(R.id.explanationDividerQuestion);
        // Every divider holds a child with the same dividerTextLeft id, so the lookup is scoped to
        // that divider to reach its own label.
        questionDividerText = (TextView) questionDivider.findViewById(R.id.dividerTextLeft);
        questionDividerText.setText(getContext().getString(R.string.question));
        
        correctAnswerDivider = (RelativeLayout) findViewById(R.id.explanationDividerCorrectAnswer);
        correctAnswerDividerText = (TextView) correctAnswerDivider.findViewById(R.id.dividerTextLeft);
        correctAnswerDividerText.setText(getContext().getString(R.string.correctAnswer));
        
        explanationDivider = (RelativeLayout) findViewById(R.id.explanationDividerExplanation);
        explanationDividerText = (TextView) explanationDivider.findViewById(R.id.dividerTextLeft);
        explanationDividerText.setText(getContext().getString(R.string.explanation));
        
        popularAnswersDivider = (RelativeLayout) findViewById(R.id.explanationDividerPopularAnswer);
        popularAnswersDividerText = (TextView) popularAnswersDivider.findViewById(R.id.dividerTextLeft);
        popularAnswersDividerText.setText(getContext().getString(R.string.popularAnswers));
        
        webViewparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyWebViewParent);
        correctAnswerparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyCorrectAnswerParent);
        popularAnswersparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyPopularAnswersParent);
        
        //containers
        correctAnswerparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyCorrectAnswerParent);
        explanationparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyExplanationParent);
        popularAnswersparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyPopularAnswersParent);
    }
    
    @Override
    public void refresh(){
        
        // The explanation section and its divider are shown only when an explanation layout has
        // been set, and are hidden otherwise.
        if (this.explanationLayout != null){
            
            explanationparent.setVisibility(View.VISIBLE);
            explanationDivider.setVisibility(View.VISIBLE);
            // Clearing the container first detaches the explanation layout and disagree view from
            // an earlier refresh, so adding them again does not fail on a view that already has a
            // parent.
            explanationparent.removeAllViews();
            explanationparent.addView(explanationLayout);
            //disagree
            if ((disagree == null) || disagree.getParent() != null){
                disagree = (LinearLayout) inflater.inflate(R.layout.template_disagree_with_author_layout, null);
            } 
            
            disagreeTextView = (TextView)disagree.findViewById(R.id.disagreeTextView);
            disagreeTextView.setOnClickListener(this.disagreeListener);
            // The tag carries the current question so the shared click listener can tell which
            // question the tap belongs to.
            disagreeTextView.setTag(question);
            explanationparent.addView(disagree);
            
        } else {
            explanationparent.setVisibility(View.GONE);
            explanationDivider.setVisibility(View.GONE);
        }
        
        //update web view
        if (myQuestionLayout == null){
            buildMyQuestionLayout();

        }
        
        //only re-add if not already present
        if (webViewparent.getChildCount() == 0 || webViewparent.getChildAt(0) != myQuestionLayout) {
        	webViewparent.removeAllViews();
            webViewparent.addView(myQuestionLayout);
        }
        
        myQuestionLayout.setInflater(inflater);
        myQuestionLayout.setQuestion(question);
        
        //correct answer
        correctAnswerparent.removeAllViews();
        MeldenorLinearLayout answerLayout;
        // The choices list is kept in a field and reused by the popular answers block below.
        choices = this.question.getChoices();
        int pos = 0;
        // pos counts every choice, correct or not, and is the index used into the answerLayouts
        // cache.
        for (Choice c: choices) {
            if (c.getCorrect()){
                //get a layout
                //answers are reused to prevent re inflating - reduce need for gc
                if (pos < answerLayouts.size()){
                    answerLayout = getAnswerLayout(c, answerLayouts.get(pos));
                } else {
                    answerLayout = getAnswerLayout(c, null);
                }
                correctAnswerparent.addView(answerLayout);
            }
            pos++;
        }
        
        //clear answers
        popularAnswersparent.removeAllViews();
        
        // When popular answers are off, the container stays emptied by the line above and both the
        // container and its divider are hidden.
        if (this.showPopularAnswers == false){
            popularAnswersDivider.setVisibility(View.GONE);
            popularAnswersparent.setVisibility(View.GONE);
        
        } else {

            //check if image
            popularAnswersDivider.setVisibility(View.VISIBLE);
            popularAnswersparent.setVisibility(View.VISIBLE);
            
            // The text or image layout is chosen from the first choice alone; an empty choices
            // list makes this get throw.
            if (choices.get(0).getImage() == null){
                MeldenorRelativeLayout popularAnswer;
                LinearLayout divider;
                pos = 0;
                for (Choice c: choices) {
                    if (pos < popularAnswers.size()){
                        // A failure while reusing a cached row is logged and that row is skipped,
                        // while the divider after it is still added.
                        try { 
                        	popularAnswer = getPopularAnswerLayout(c, popularAnswers.get(pos));
                            popularAnswersparent.addView(popularAnswer);
                        } catch (Exception e){
                            Log.e("error", e.getLocalizedMessage());
                        }
                    } else {
                        popularAnswer = getPopularAnswerLayout(c, null);
                        popularAnswersparent.addView(popularAnswer);
                    }
                    // Dividers are inflated fresh for every row and are not cached.
                    divider = (LinearLayout) inflater.inflate(R.layout.template_row_divider_black, null);
                    popularAnswersparent.addView(divider);
                    pos++;
                }
            } else {
                
                //deal with images
                //2 choices per row
                MeldenorLinearLayout popularImageAnswerLayout;
                LinearLayout divider;
                Choice c1;
                Choice c2;
                int p = 0;
                // Choices are paired two to a row; with five choices pos takes 0, 2 and 4, giving
                // rows (0,1), (2,3) and (4, none), while p counts rows 0 to 2 and indexes the
                // popularImageAnswers cache.
                for (pos = 0;pos < choices.size();pos+=2){
                    c1 = choices.get(pos);
                    c2 = null;
                    if (pos + 1 < choices.size()){
                        c2 = choices.get(pos + 1);
                    }
                    if (p < popularImageAnswers.size()){
                        try { 
                        	popularImageAnswerLayout = getPopularAnswerImageLayout(c1, c2,popularImageAnswers.get(p));
                            popularAnswersparent.addView(popularImageAnswerLayout);
                        } catch (Exception e){
                            Log.e("error", e.getLocalizedMessage());
                        }
                    } else {
                        popularImageAnswerLayout = getPopularAnswerImageLayout(c1, c2, null);
                        popularAnswersparent.addView(popularImageAnswerLayout);
                    }
                    divider = (LinearLayout) inflater.inflate(R.layout.template_row_divider_black, null);
                    popularAnswersparent.addView(divider);
                    p++;
                }
            }
        }
    }
    
    /**
     * Fills a correct answer row from the given cached row, or inflates and caches a new one when
     * none is given; the icon is hidden when the choice has no bitmap and the text when it has
     * none.
     */
    private MeldenorLinearLayout getAnswerLayout(Choice c, MeldenorLinearLayout result){
        ImageView image;
        MeldenorTextView text;
        
        if (result == null){
            result = (MeldenorLinearLayout) inflater.inflate(R.layout.template_explanation_correct_choice, null);
            answerLayouts.add(result);
        } 
        image = (ImageView) result.findViewById(R.id.explanationCorrectChoiceIcon);
        text = (MeldenorTextView) result.findViewById(R.id.explanationCorrectChoiceText);
        
        Bitmap b = c.getImageBitmap(getContext());
        
        if (b != null){
            image.setVisibility(View.VISIBLE);
            image.setImageBitmap(b);
        } else {
            image.setVisibility(View.GONE);
        }
        
        if (c.getText() != null){
            text.setVisibility(View.VISIBLE);
            text.setText(c.getText());
        } else {
            text.setVisibility(View.GONE);
        }
        
        
        return result;
    }
    
    /**
     * The container has left and right slots that are emptied on every call, because the children
     * added to them are inflated fresh each time rather than reused; the right slot stays empty
     * when c2 is null.
     */
    private MeldenorLinearLayout getPopularAnswerImageLayout(Choice c1, Choice c2, MeldenorLinearLayout result){
        MeldenorRelativeLayout leftImage;
        MeldenorRelativeLayout rightImage;
        MeldenorLinearLayout left;
        MeldenorLinearLayout right;
        
        if (result == null){
            result = (MeldenorLinearLayout) inflater.inflate(R.layout.template_explanation_popular_answer_image_container, null);
            popularImageAnswers.add(result);
        } 
        
        left = (MeldenorLinearLayout) result.findViewById(R.id.explanation_layout_popular_answer_left_image);
        right = (MeldenorLinearLayout) result.findViewById(R.id.explanation_layout_popular_answer_right_image);
        left.removeAllViews();
        right.removeAllViews();
        
        leftImage = getPopularAnswerImageChild(c1);
        
        try {
            left.addView(leftImage);
        } catch (Exception e){
            Log.e("error", e.getLocalizedMessage());
        }
        
        if (c2 != null){
            rightImage = getPopularAnswerImageChild(c2);
            try {
                right.addView(rightImage);
            } catch (Exception e){
                Log.e("error", e.getLocalizedMessage());
            }
        }
        return result;
    }
    
    /**
     * The percentage keeps its space with INVISIBLE rather than GONE when it is zero or less, so
     * rows stay aligned.
     */
    private MeldenorRelativeLayout getPopularAnswerImageChild(Choice c){
        MeldenorRelativeLayout result;
        ImageView image;
        MeldenorTextView perCent;
        MeldenorLinearLayout percentBackground;
        
        result = (MeldenorRelativeLayout) inflater.inflate(R.layout.template_explanation_popular_answer_image, null);
        image = (ImageView) result.findViewById(R.id.explanationPopularChoiceIcon);
        perCent = (MeldenorTextView) result.findViewById(R.id.explanationPopularChoicePerCent);
        
        Bitmap b = c.getImageBitmap(getContext());
        
        if (b != null){
            image.setVisibility(View.VISIBLE);
            image.setImageBitmap(b);
        } else {
            image.setVisibility(View.GONE);
        }

        Double perCentDouble = c.getPercentInQuestion();
        // The value is on a 0 to 100 scale while the "#%" pattern multiplies by 100, hence the
        // division; 12.6 becomes 0.126 and is shown as "13%".
        if (perCentDouble > 0){
            perCent.setVisibility(View.VISIBLE);
            DecimalFormat df = new DecimalFormat("#%");
            perCent.setText(df.format(perCentDouble / 100));
        } else {
            perCent.setVisibility(View.INVISIBLE);
        }
        
        // Text colour marks whether the choice is correct, while the background below marks
        // whether it is among the question's selected choice keys; a selected wrong choice still
        // gets the correct-answer background.
        if (c.getCorrect()){
            perCent.setTextColor(getResources().getColor(R.color.explanation_layout_correct_answer_text));
        } else {
            perCent.setTextColor(getResources().getColor(R.color.default_text));
        }
        
        ArrayList<String> selectedChoices = question.getSelectedChoices();
        percentBackground = (MeldenorLinearLayout) result.findViewById(R.id.explanationPopularImageChoicePerCentParent);
        // A null selection list counts as nothing selected.
        if ((selectedChoices != null)&&(ArrayListUtils.contains(selectedChoices, c.getKey()))){
            percentBackground.setBackgroundColor(getResources().getColor(R.color.explanation_layout_correct_answer_background));  
        } else {
            percentBackground.setBackgroundColor(getResources().getColor(R.color.explanation_layout_incorrect_answer_background));  
        }
        
        return result;
    }
    
    /**
     * Text version of a popular answer row, reusing or inflating and caching as getAnswerLayout
     * does; both the choice text and its percentage take the correct colour, and unselected rows
     * get a white background.
     */
    private MeldenorRelativeLayout getPopularAnswerLayout(Choice c, MeldenorRelativeLayout result){
        MeldenorTextView text;
        MeldenorTextView perCent;
        ArrayList<String> selectedChoices;
        
        if (result == null){
            result = (MeldenorRelativeLayout) inflater.inflate(R.layout.template_explanation_popular_answer, null);
            popularAnswers.add(result);
        } 
        
        text = (MeldenorTextView) result.findViewById(R.id.explanationPopularChoiceText);
        perCent = (MeldenorTextView) result.findViewById(R.id.explanationPopularChoicePerCent);
        
        if (c.getText() != null){
            text.setVisibility(View.VISIBLE);
            text.setText(c.getText());
        } else {
            text.setVisibility(View.GONE);
        }

        
        // Same scaling and rounding as the image child, for example 50.0 shown as "50%".
        Double perCentDouble = c.getPercentInQuestion();
        if (perCentDouble > 0){
            perCent.setVisibility(View.VISIBLE);
            DecimalFormat df = new DecimalFormat("#%");
            perCent.setText(df.format(perCentDouble / 100));
        } else {
            perCent.setVisibility(View.INVISIBLE);
        }
        
        if (c.getCorrect()){
            text.setTextColor(getResources().getColor(R.color.explanation_layout_correct_answer_text));     
            perCent.setTextColor(getResources().getColor(R.color.explanation_layout_correct_answer_text));
        } else {
            text.setTextColor(getResources().getColor(R.color.default_text));  
            perCent.setTextColor(getResources().getColor(R.color.default_text));
        }
        
        selectedChoices = question.getSelectedChoices();
        if ((selectedChoices != null)&&(ArrayListUtils.contains(selectedChoices, c.getKey()))){
            result.setBackgroundColor(getResources().getColor(R.color.explanation_layout_correct_answer_background));  
        } else {
            result.setBackgroundColor(getResources().getColor(R.color.white));  
        }
        
        return result;
    }

    public LinearLayout getWebViewparent() {
        return webViewparent;
    }

    /**
     * Only replaces the reference; refresh then adds the question layout to the container given
     * here.
     */
    public void setWebViewparent(MeldenorLinearLayout webViewparent) {
        this.webViewparent = webViewparent;
    }

    public LinearLayout getCorrectAnswerparent() {
        return correctAnswerparent;
    }

    public void setCorrectAnswerparent(MeldenorLinearLayout correctAnswerparent) {
        this.correctAnswerparent = correctAnswerparent;
    }
    
    public LinearLayout getPopularAnswersparent() {
        return popularAnswersparent;
    }

    public void setPopularAnswersparent(MeldenorLinearLayout popularAnswersparent) {
        this.popularAnswersparent = popularAnswersparent;
    }

    @Override
    public void setQuestion(Question question) {
        this.question = question;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public Question getQuestion() {
        return question;
    }
    
    /**
     * The first three containers are dereferenced without a check, so initialise must have run
     * before this is called.
     */
    @Override
    public void updateFontSize() {
        super.updateFontSize();
        
        webViewparent.updateFontSize();
        correctAnswerparent.updateFontSize();
        popularAnswersparent.updateFontSize();
        if (explanationparent != null){
            explanationparent.updateFontSize();
        }
    }

    public ExplanationLayout getExplanationLayout() {
        return explanationLayout;
    }

    /**
     * Setting null hides the explanation section on the next refresh.
     */
    public void setExplanationLayout(ExplanationLayout explanationLayout) {
        this.explanationLayout = explanationLayout;
    }

    public void setAdLayout(LinearLayout al) {
        this.myAdLayout = al;
    }

    public boolean isShowPopularAnswers() {
        return showPopularAnswers;
    }

    /**
     * The flag is always stored for the next refresh, while the views are updated at once only
     * when initialise has already found them.
     */
    public void setShowPopularAnswers(boolean showPopularAnswers) {
        this.showPopularAnswers = showPopularAnswers;
        //hide if needed
        if (popularAnswersparent != null){
            if (showPopularAnswers == true){
                popularAnswersparent.setVisibility(View.VISIBLE);
            } else {
                popularAnswersparent.setVisibility(View.GONE);
            }
        }
        if (popularAnswersDivider != null){
            if (showPopularAnswers == true){
                popularAnswersDivider.setVisibility(View.VISIBLE);
            } else {
                popularAnswersDivider.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Does nothing before a question layout has been built or set.
     */
    public void stopPlaying(){
    	if (this.myQuestionLayout != null){
        	this.myQuestionLayout.stopPlaying();
    	}
    }
    
    /**
     * Inflated without a parent; refresh attaches it to the web view container.
     */
    public void buildMyQuestionLayout(){
        myQuestionLayout = (QuestionLayout) inflater.inflate(R.layout.template_question_layout, null);
    }
    
    /**
     * Only a detached layout is accepted because refresh adds it as a child; an attached or null
     * one clears the field so the next refresh builds a new layout.
     */
    public void setMyQuestionLayout(QuestionLayout q){
        if (q != null && q.getParent() == null){
            myQuestionLayout = q;
        } else {
            myQuestionLayout = null;
        }
    }

    public OnClickListener getDisagreeListener() {
        return disagreeListener;
    }



    /**
     * The new listener reaches the disagree link only on the next refresh.
     */
    public void setDisagreeListener(OnClickListener disagreeListener) {
        this.disagreeListener = disagreeListener;
    }
}
