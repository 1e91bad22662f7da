/*
 * Renders a question's choices as table rows, reusing a pool of inflated ChoiceRow views across
 * redraws. refresh looks up the views and shows a "please select N choices" message only when at
 * least two choices are correct. It then grows the pool to cover every choice and binds each shown
 * choice to the next pooled row through getChoiceView. In mode 1 only correct or selected choices
 * are shown. setMode re-runs refresh, and updateFontSize walks whatever rows the table currently
 * holds.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.v5.utils.ArrayListUtils;
import com.meldenor.a.viewer.R;

import java.util.ArrayList;

public class ChoicesLayout extends QuestionLayout implements QuestionLayoutInterface.questionLayout{
    
    LinearLayout myMessageLayout;
    TextView myMessageTextView;
    ArrayList<Choice>choices;
    TableLayout myTableLayout;
    ArrayList<String>selectedChoices;
    /**
     * Pool of row views kept between refreshes; it only grows, so rows are reused rather than
     * re-inflated for each question.
     */
    ArrayList<ChoiceRow>choiceRows;
    
    //0 hides correct answers, 1 shows them
    int mode = 0;
    
    public ChoicesLayout(Context context) {
        super(context);
    }
    public ChoicesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refresh() {
        
        myMessageLayout = (LinearLayout) findViewById(R.id.choicesLayoutMessageLayout);
        myMessageTextView = (TextView) findViewById(R.id.choicesLayoutMessageLayoutText);
        
        myTableLayout = (TableLayout) findViewById(R.id.choicesTableLayout);
        // Pooled rows are re-added below, so they must first be detached from the table, because
        // Android rejects adding a view that already has a parent.
        myTableLayout.removeAllViews();
        
        // With one correct choice the message is hidden; with three it reads the pleaseSelect
        // string, then 3, then the choices string.
        if (question.getNumberOfCorrectChoices() < 2){
            myMessageTextView.setVisibility(View.GONE);
            myMessageLayout.setVisibility(View.GONE);
            
        } else {
            myMessageTextView.setText(getContext().getString(R.string.pleaseSelect) + " " +  question.getNumberOfCorrectChoices() + " " + getContext().getString(R.string.choices));
            myMessageLayout.setVisibility(View.VISIBLE);
            myMessageTextView.setVisibility(View.VISIBLE);
        }
        
        choices = question.getChoices();
        prepareChoiceRows(choices);
        
        selectedChoices = question.getSelectedChoices();
        
        // pos advances only for added rows, so choices skipped in mode 1 use no pool slot; the
        // pool holds at least choices.size() rows, so pos stays in range.
        int pos = 0;
        for(Choice choice: choices){
            boolean add = true;
            if (mode == 1){
                //only add if correct or selected
                if (choice.getCorrect() || ArrayListUtils.contains(selectedChoices, choice.getKey())){
                } else {
                    add = false;
                }
            }
            if (add){
                myTableLayout.addView(getChoiceView(choice, choiceRows.get(pos)));
                pos++;
            }
        }
    }
    
    private void prepareChoiceRows(ArrayList<Choice>choices){
        if (choiceRows == null) choiceRows = new ArrayList<ChoiceRow>();
        if (choices != null){
            // For example, a pool of 3 rows and 5 choices inflates 2 more rows; a null list leaves
            // the pool unchanged.
            while (choices.size() >  choiceRows.size()){
                choiceRows.add((ChoiceRow)inflater.inflate(R.layout.template_choice_row, null));
            }
        }
    }
    
    @Override
    public void updateFontSize() {
        myTableLayout = (TableLayout) findViewById(R.id.choicesTableLayout);
        int childCount = myTableLayout.getChildCount();
        for (int pos = 0;pos < childCount;pos++){
            View v = myTableLayout.getChildAt(pos);
            // Only children of type MeldenorTableRow get a font update; any other child is
            // skipped.
            if (v instanceof MeldenorTableRow){
                ((MeldenorTableRow)v).updateFontSize();
                v.invalidate();
            }
        }
    }
    
    protected TableRow getChoiceView(Choice choice, ChoiceRow result) {
        result.setChoice(choice);
        // The row may be reused from an earlier question, so its selection is reset before the
        // choice is shown.
        result.setSelected(false);
        
        if (mode == 0){
            result.setShowCorrect(false);
        } else {
            result.setShowCorrect(true);
        }
        
        //image
        Bitmap image = choice.getImageBitmap(getContext());
        
        // Check to see if there's a picture to draw
        ImageView imageView = (ImageView) result.findViewById(R.id.choiceTableRowLayoutIcon);
        // The bitmap is cleared when there is no image, so a reused row doesn't keep the previous
        // choice's picture.
        if (image != null){
            imageView.setImageBitmap(image);
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
        }
        
        //text
        MeldenorTextView textView = (MeldenorTextView) result.findViewById(R.id.choiceTableRowLayoutText);
        if (choice.getText() != null){
            textView.setText(new SpannableString(choice.getText()));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        
        
        return result;
    }
    
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
    	
    	// refresh runs only on an actual change, so setting the same mode again doesn't rebuild
    	// the table.
    	if (this.mode != mode){
            this.mode = mode;
            refresh();
        }
    }
}
