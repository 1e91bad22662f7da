/*
 * Runs a quiz session for one topic: it reads the topic id and mode from the launching intent,
 * loads the question list on a background thread, and then moves between a question page and an
 * explanation page inside a view flipper. Tapping choices collects selections until the question's
 * number of correct choices is reached. The answer is then saved in the background, a
 * correct/incorrect dialog appears, and after a delay the page either shows the explanation or
 * moves on, depending on the stored explanation preference. Two question layouts and two
 * explanation layouts are reused in turn, so the page being replaced is never the one being
 * refilled. When the list runs out, the activity either offers the next batch of unanswered
 * questions (in next-questions mode) or finishes with the topic id as its result.
 */
package com.meldenor.a.v5.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.animations.MeldenorAnimations;
import com.meldenor.a.v5.layoutUtils.BuildTopicStartScreen;
import com.meldenor.a.v5.layoutUtils.ChoiceRow;
import com.meldenor.a.v5.layoutUtils.ExplanationLayout;
import com.meldenor.a.v5.layoutUtils.ExplanationLayoutV2;
import com.meldenor.a.v5.layoutUtils.QuestionBottomBar;
import com.meldenor.a.v5.layoutUtils.QuestionParentLayout;
import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.v5.pojo.GeneralTask;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.utils.BannerUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.ShareUtils;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The protected methods with empty or constant bodies (getShowStartPage, processPayment,
 * questionParentFinalPreparation, explanationParentFinalPreparation) are hooks that change the
 * flow only when overridden. The screen state lives in fields shared by the page-building methods,
 * so the order of calls inside showQuestion and showExplanation matters.
 */
public class TopicActivity extends MeldenorV5Activity {

	/**
	 * Each page resets this button's label and handler. It reads "next question" while more
	 * questions remain after the current one, and becomes a close button once the last one is
	 * reached.
	 */
	protected Button nextActionButton;
	/**
	 * Stays hidden except while offerNextQuestions is showing an offer of the next batch of
	 * questions.
	 */
	protected Button alternativeActionButton;


	/**
	 * Holds the start, question and explanation pages. Each new page is added, shown with
	 * showNext, and then passed to cleanUpFlipper with 1.
	 */
	protected ViewFlipper myViewFlipper;

	/**
	 * True from showExplanation until showNextQuestion or showQuestion clears it. While true,
	 * choice taps are ignored, a left swipe advances, and text-size changes go to the explanation
	 * page.
	 */
	protected boolean explanationIsShowing;

	protected LinearLayout questionBannerLayout;
	protected QuestionBottomBar questionBottomBar;
	ImageView questionStarImage;
	ImageView questionSettingsImage;

	LinearLayout topicTopBar;
	RelativeLayout questionBottomComposite;
	protected LinearLayout topicActivityLayoutParent;

	/**
	 * Stays null when the intent carries no topic_id. Most page-building methods dereference it,
	 * so they assume a topic was found.
	 */
	protected Topic topic;

	/**
	 * Filled by getQuestions on the loader thread before the first page is posted to the main
	 * thread.
	 */
	protected List<Question> questions;
	protected Pathway pathway;
	protected String topicId;

	// container for question content
	protected QuestionParentLayout questionParent;
	/**
	 * The one of the two reusable explanation layouts currently in use, chosen by
	 * explanationParentElement.
	 */
	protected ExplanationLayoutV2 explanationParent;

	// the radiogroup used in the explanation preference dialog
	protected RadioGroup explanationRadioGroup;

	/**
	 * Created in onCreate on the main thread, so the delayed questionDelayTask runs there and may
	 * touch views.
	 */
	protected Handler questionDelayHandler;

	/**
	 * Recomputed for every answered question in onChoiceRowClick, from the stored preference and
	 * the correctness of the answer. questionDelayOver reads it to choose between the explanation
	 * page and the next question.
	 */
	protected boolean showExplanation;

	/**
	 * Only one dialog is tracked at a time. Each new dialog cancels the previous one if it is
	 * still showing, and choice taps are ignored while any tracked dialog is visible.
	 */
	protected AlertDialog showingDialog;

	/**
	 * Looked up again from the activity layout on every page, then passed through
	 * configureAdLayout.
	 */
	protected LinearLayout adLayout;

	// maintain two groups of question parents buffer
	ArrayList<QuestionParentLayout> questionParentArray = new ArrayList<QuestionParentLayout>(2);
	// toggle between 0 and 1
	int questionParentElement = 0;

	// maintain two groups of explanation parents buffer
	ArrayList<ExplanationLayoutV2> explanationParentArray = new ArrayList<ExplanationLayoutV2>();
	// toggle between 0 and 1
	int explanationParentElement = 0;

	/**
	 * The question on screen, taken from questions at pos_questions by showQuestion. It is kept
	 * separate from currentQuestion, which only flagQuestion sets.
	 */
	protected Question question;

	/**
	 * Defaults to -2 when the intent has no "mode" extra. In Constants.starredQuestionMode and in
	 * mode 1, each question goes straight to its explanation and the bottom bar is hidden.
	 * Constants.nextQuestionsMode enables the next-batch offer.
	 */
	protected int mode		= -2;
	/**
	 * Index into questions. showNextQuestion increments it before checking, so it can equal
	 * questions.size(), and that is how the end of the list is detected.
	 */
	protected int pos_questions = 0;

	boolean dontShowStartPage = false;
	/**
	 * Set while a next-batch offer is on screen so taps on choices do nothing. showQuestion clears
	 * it for each new question.
	 */
	boolean inhibitChoiceRowClick = false;

	// choices selected by the user for the current question
	ArrayList<Choice> selectedChoices;

	Button textLargerButton;
	Button textSmallerButton;

	ImageView flagIcon;

	LinearLayout shareLayout;
	ImageView facebookIcon;
	ImageView twitterIcon;
	ImageView shareIcon;

	/**
	 * Remembered by flagQuestion so that meldenorDialogReturnedValue can build the support email
	 * for that question later.
	 */
	protected Question currentQuestion;

	/**
	 * Loaded once, on the first call to setupBottomBar, and reused for the difficulty banner
	 * layout.
	 */
	private Animation difficultyLayoutRotateAnim;
	private LayoutAnimationController difficultyLayoutRotateAnimController;

	/**
	 * Binds the shared views, wires the listeners that do not change between pages, and reads the
	 * topic from the intent. Any exception is logged and finishes the activity. startProcessing
	 * then decides whether the topic starts at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.topic_activity);

			topicActivityLayoutParent = (LinearLayout) findViewById(R.id.topicActivityLayoutParent);

			nextActionButton = (Button) topicActivityLayoutParent.findViewById(R.id.topicBottomNextActionButton);
			alternativeActionButton = (Button) topicActivityLayoutParent.findViewById(R.id.topicBottomAlternativeActionButton);

			questionStarImage = (ImageView) findViewById(R.id.questionStarImage);
			
			topicTopBar = (LinearLayout) findViewById(R.id.topicTopBar);
			questionBottomComposite = (RelativeLayout) findViewById(R.id.questionBottomComposite);

			// the larger/smaller text buttons are hidden
			textLargerButton = (Button) findViewById(R.id.questionLargerTextButton);
			// The on-screen text size buttons stay hidden. The same adjustments are reachable
			// through the dialog opened by onQuestionSettingsClick.
			textLargerButton.setVisibility(View.GONE);
			textSmallerButton = (Button) findViewById(R.id.questionSmallerTextButton);
			textSmallerButton.setVisibility(View.GONE);

			questionSettingsImage = (ImageView) findViewById(R.id.questionSettingsImage);

			// flag appears in explanation bottom bar
			flagIcon = (ImageView) findViewById(R.id.questionSummaryPageFlagIcon);
			flagIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { flagQuestion(v);
				}
			});

			// share icon is visible for both questions and explanations
			shareIcon = (ImageView) findViewById(R.id.questionSummaryPageShareIcon);
			shareIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { shareQuestion(v);
				}
			});

			// This is only the initial label and handler. showExplanation and setNextActionClose
			// replace them as the session moves on.
			nextActionButton.setText(getString(R.string.nextQuestion));
			nextActionButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) { onExplanationNextButton(v);
				}
			});

			alternativeActionButton.setVisibility(View.GONE);

			myViewFlipper = (ViewFlipper) findViewById(R.id.topicActivityViewFlipper);
			if (myViewFlipper == null) {
				MeldenorLog.Log("e", getLocalClassName(), "onCreate", this, "myViewFlipper not found");
				finish();
			}

			// inflater is inherited, and every page and dialog here is inflated through it.
			if (inflater == null) {
				MeldenorLog.Log("e", getLocalClassName(), "showStartPage", this, "inflater is null");
				finish();
			}

			questionDelayHandler = new Handler();

			Intent i = getIntent();
			// Must run before startProcessing, which passes the topic to requiresPayment.
			setTopicFromIntent(i);
		}
		catch (Exception e) {
			MeldenorLog.Log("e", getLocalClassName(), "onCreate, initialisation", this, e);
			finish();
		}

		startProcessing();
	}

	/**
	 * Topics that need payment go to processPayment, which is empty in this class. In that case
	 * nothing starts unless an override starts the topic.
	 */
	protected void startProcessing() {
		if (! requiresPayment(topic))
			startTopic(true);
		else
			processPayment(topic);
	}

	/**
	 * Set the topic based on the provided intent.
	 * @param i The intent describing the topic.
	 */
	protected void setTopicFromIntent(Intent i) {
		// When topic_id is missing, topic and pathway both stay null. Otherwise the topic is
		// fetched or created through the app's helper, and its pathway is stamped with the current
		// time and saved. A failed save is only logged, and loading continues.
		topicId = i.getStringExtra("topic_id");
		mode = i.getIntExtra("mode", -2);
		topic = null;
		pathway = null;
		if (topicId != null) {
			topic = Topic.getOrCreateById(myapp().getHelper(), topicId, true);
			pathway = topic.getOrCreatePathway(myapp().getHelper());
			pathway.updatedNow();
			try {
				pathway.save();
			} catch (SQLException e) {
				MeldenorLog.Log("e", getLocalClassName(), "Error saving pathway", this, e);
			}
		}
	}

	/**
	 * stop playing sound when in background.
	 */
	@Override
	public void onPause() {
		// playEnded here pairs with the playStarted call in onResume and in startTopic. Any audio
		// on the visible pages is stopped too.
		super.onPause();
		if (topic != null) topic.playEnded();
		stopPlaying();
	}

	/**
	 * To play sounds when in foreground again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (topic != null) topic.playStarted();
	}

	/**
	 * Start the topic.
	 * @param getQuestions If true, get the question set, otherwise just show the first question from the existing set.
	 */
	protected void startTopic(final boolean getQuestions) {
		// The question list is loaded on a new thread, and the first page is posted back through
		// the handler from getHandler. prepareTopic is then started from the same thread. post
		// only queues the page, so background preparation may begin before the page appears.
		final Handler startTopicHandler = getHandler();
		Runnable startTopic = new Runnable() {
			@Override
			public void run() {
				// Passing false keeps the existing list and only redisplays from the current
				// position.
				if (getQuestions) getQuestions();
				startTopicHandler.post(new Runnable() {
					@Override
					public void run() {
						// getShowStartPage returns false in this class, so the first question is
						// shown directly unless an override asks for the start page.
						if (! getShowStartPage()) {
							topic.playStarted();
							showQuestion();
						} else
							showStartPage();
					}
				});
				prepareTopic();
			}
		};

		new Thread(startTopic).start();
	}

	/**
	 * For overriding by subclasses
	 * @return true if start screen should be shown.
	 */
	protected boolean getShowStartPage() {
		// Overrides returning true make startTopic build the start page first. onStartTap then
		// begins the questions.
		return false;
	}

	/**
	 * Handle the business of processing payment for the specified Topic.
	 * For use by subclasses.
	 * @param t the topic to process payment for.
	 */
	protected void processPayment(Topic t) {
	}

	/**
	 * Get the question set for this topic.
	 */
	protected void getQuestions() {
		// A batch that offerNextQuestions has already validated is used once and then cleared, so
		// the following call fetches a fresh set for the mode. For example, an accepted batch of 5
		// becomes questions, questionSet becomes null, and the next call asks getQuestionSet. An
		// empty or null result is only logged here. showQuestion later ends the topic when the
		// list is null or empty.
		if (questionSet != null && questionSet.size() > 0) {
			questions = questionSet;
			questionSet = null;
		}
		else
		  	questions = getQuestionSet(mode, topic);

		if (questions == null || questions.size() == 0) MeldenorLog.Log("w", getLocalClassName(), "OnCreate", this, "getQuestionSet returned empty or null set, topicId:"+topicId+" mode:"+mode);
	}

	/**
	 * Prepares both next questions and next topics in the background, loading any next topics
	 * that are not yet ready.
	 */
	protected void prepareTopic() {
		// The anonymous thread keeps its own copy of the topic, captured when setTopic runs on the
		// calling thread. It prepares the next questions, collects every next topic that is not
		// priority-ready, and runs the loader synchronously on that same thread.
		new Thread() {
			private Topic topic;

			public Thread setTopic(Topic topic) {
				this.topic = topic;
				return this;
			}

			@Override public void run() {
				topic.prepareNextQuestions(myapp().getHelper());
				ArrayList<Topic> loading_topics = new ArrayList<Topic>();
				for (Topic t: topic.getNextTopics(myapp().getHelper())) {
					if (! t.isPriorityReady()) loading_topics.add(t);
				}
				if (loading_topics.size() > 0) {
					TopicsLoader loader = getTopicsLoader(loading_topics);
					loader.run();
				}
			}
		}.setTopic(topic).start();
	}

	@Override
	protected TopicsLoader getTopicsLoader(ArrayList<Topic> loading_topics) {
		return new TopicsLoader(loading_topics, getApplicationContext(), myapp().getHelper(), myapp());
	}

	/**
	 * Show the explanation or go to the next question not showing the explanation, depending
	 * upon the user settings.
	 * Actually called at the end of the pause that is shown after selecting the choice.
	 */
	protected void questionDelayOver() {
		// Runs on the main thread once the post-answer delay ends. The result dialog is closed
		// first so it does not cover the page that follows.
		if (showingDialog!=null && showingDialog.isShowing())
			showingDialog.cancel();

		if (showExplanation) {
			// The flipper transition is set before showExplanation adds the explanation page.
			setFlipToTop(myViewFlipper);
			showExplanation();
		}
		else
			showNextQuestion();
	}

	/**
	 * Returns null when the question has no explanation. The result goes to
	 * explanationParent.setExplanationLayout and takes the same gesture handling as the page.
	 */
	protected ExplanationLayout getExplanation() {
		ExplanationLayout result = null;

		if (question.getExplanation() != null) {
			result = (ExplanationLayout) inflater.inflate(R.layout.template_explanation_layout, null);
			result.setInflater(inflater);
			result.setQuestion(question);
			result.setGestureDetector(gestureDetector);
			result.setOnTouchListener(gestureListener);
		}
		return result;
	}

	/**
	 * The flag icon is shown only on explanation pages; showQuestion hides it again. shareLayout
	 * must already be looked up, which showExplanation does before calling this.
	 */
	protected void setExplanationListeners() {
		flagIcon.setVisibility(View.VISIBLE);
		flagIcon.setTag(question);
		shareIcon.setVisibility(View.VISIBLE);
		shareIcon.setTag(question);
        shareLayout.setVisibility(View.VISIBLE);
	}

	protected ExplanationLayoutV2 getExplanationLayout() {
		return (ExplanationLayoutV2) inflater.inflate(R.layout.template_explanation_layout_v2, null);

	}

	/**
	 * The order of steps matters. The next layout is picked and filled, its share icons are bound,
	 * the bottom buttons, bars and ads are set, explanationIsShowing is raised, the
	 * final-preparation hook runs, and only then is the page added to the flipper.
	 */
	protected void showExplanation() {
		stopPlaying();

		// The first call builds both layouts, and later calls only reuse them.
		while (explanationParentArray.size() < 2) {
			ExplanationLayoutV2 ex = getExplanationLayout();
			ex.setInflater(getLayoutInflater());

			ex.setDisagreeListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) { flagQuestion(v); }
					}
			);


			ex.initialise();
			explanationParentArray.add(ex);
		}

		// Alternates between the two layouts. Starting from 0, the first call uses layout 1, the
		// next uses layout 0, then 1 again.
		if (explanationParentElement == 0) explanationParentElement = 1; else explanationParentElement = 0;

		explanationParent = explanationParentArray.get(explanationParentElement);

		explanationParent.setQuestion(question);
		explanationParent.setExplanationLayout(getExplanation());
		explanationParent.refresh();

		// Looked up inside the chosen layout each time, because each of the two layouts has its
		// own share views.
		shareLayout = (LinearLayout) explanationParent.findViewById(R.id.questionShareLayout);

		facebookIcon = (ImageView) explanationParent.findViewById(R.id.questionShareLayoutFacebookIcon);
        facebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onFacebookButtonClick(v);
            }
        });
		// The Facebook icon gets a listener but is hidden on every explanation page.
		facebookIcon.setVisibility(View.GONE);

		twitterIcon = (ImageView) explanationParent.findViewById(R.id.questionShareLayoutTwitterIcon);
        twitterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onTwitterButtonClick(v);
            }
        });

		twitterIcon.setTag(question);
		facebookIcon.setTag(question);

		// Example: with 10 questions, positions 0 to 8 get a next-question button. At position 9
		// the button becomes close, and offerNextQuestions may add the next-batch button beside
		// it.
		if (pos_questions < questions.size() - 1) {
			nextActionButton.setVisibility(View.VISIBLE);
			nextActionButton.setText(getString(R.string.nextQuestion));
			nextActionButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) { onExplanationNextButton(v); }
			});
		}
		else {
			setNextActionClose(false);
			offerNextQuestions();
		}

		topicTopBar.setVisibility(View.VISIBLE);
		questionBottomComposite.setVisibility(View.VISIBLE);

		questionStarImage.setTag(question);
		questionStarImage.setSelected(question.getStarred());

		adLayout = (LinearLayout) topicActivityLayoutParent.findViewById(R.id.adLayout);

		configureAdLayout(true);

		explanationParent.setOnTouchListener(gestureListener);

		explanationParent.updateFontSize();
		setExplanationListeners();


		questionBottomBar = (QuestionBottomBar) topicActivityLayoutParent.findViewById(R.id.questionBottomBar);


		// The explanation page numbers the bar as pos_questions + 1, while showQuestion passes
		// pos_questions. At position 2, for example, the question page passes 2 and its
		// explanation passes 3.
		if(mode != Constants.starredQuestionMode && mode != 1) {
			setupBottomBar(pos_questions+1);
		} else {
			questionBottomBar.setVisibility(View.GONE);
		}

		// From here on, choice taps are ignored and a left swipe calls showNextQuestion.
		explanationIsShowing = true;

		explanationParentFinalPreparation();

		this.myViewFlipper.addView(explanationParent);
		this.myViewFlipper.showNext();

		// Called after showNext, so the explanation page is already the displayed child.
		cleanUpFlipper(this.myViewFlipper, 1);
	}

	/**
	 * The flag only decides whether tapping close is logged. showNextQuestion passes true and
	 * showExplanation passes false. Either way the tap ends the topic.
	 */
	protected void setNextActionClose(final boolean logToFlurry) {
		nextActionButton.setVisibility(View.VISIBLE);
		nextActionButton.setText(getString(R.string.close));
		nextActionButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (logToFlurry) MeldenorLog.logToFlurry("user chose close option in TopicActivity");
				topicCompleted();
			}
		});
	}

	/**
	 * Loads the next set of questions and offers it if there are more questions
	 * remaining in the topic.
	 * @return true if an offer was made otherwise false
	 */
	protected boolean offerNextQuestions() {
		// Works only in Constants.nextQuestionsMode. In any other mode it just hides the
		// alternative button and returns false. The remaining count is the topic's total minus the
		// number answered. A fetched batch is accepted only if every question in it is unattempted
		// and has its content loaded; otherwise questionSet is cleared and nothing is offered.
		// When the remaining count is zero, nothing is fetched.
		boolean offered = false;

		alternativeActionButton.setVisibility(View.GONE);

		if (mode == Constants.nextQuestionsMode) {
			int remainingQuestions = topic.getNumberOfQuestions() - topic.getNumberOfAnswered(myapp().getHelper());
			boolean nextQuestionsOK = true;
			if (remainingQuestions > 0) {
				questionSet = topic.getNextQuestions(myapp().getHelper(), getNumberOfQuestions(topic));
				if (questionSet != null) {
					for (Question q: questionSet) {
						if (! q.getAttempted() && q.isContentLoaded()) continue;
						else {
							nextQuestionsOK = false;
							questionSet = null;
							break;
						}
					}
				}
				else
					nextQuestionsOK = false;
			}
			if (nextQuestionsOK && remainingQuestions > 0) {
				offered = true;
				inhibitChoiceRowClick = true;
				topic.playEnded();
				// The label is capped at the batch size. Example: with a batch size of 10, 5
				// remaining reads "next 5 questions", and 12 remaining reads "next 10 questions".
				if (remainingQuestions > getNumberOfQuestions(topic)) remainingQuestions = getNumberOfQuestions(topic);
				alternativeActionButton.setVisibility(View.VISIBLE);
				alternativeActionButton.setText(getString(R.string.next)+" "+remainingQuestions+" "+getString(R.string.questionsLC));
				alternativeActionButton.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Restarting at position 0 with getQuestions true makes getQuestions take
						// the batch just stored in questionSet.
						dontShowStartPage = true;
						pos_questions = 0;
						MeldenorLog.logToFlurry("user chose next n questions in TopicActivity");
						startTopic(true);
					}
				});
			}
		}
		return offered;
	}

	/**
	 * Runs after the explanation page is fully set up, just before it is added to the flipper.
	 */
	protected void explanationParentFinalPreparation() {

	}

	/**
	 * method is used by subclasses when topic completed.
	 */
	protected void topicCompleted() {
		 // The close button, the back button, an out-of-range showQuestion and the end of the list
		 // all come here. The caller gets RESULT_OK with the topic id under "topic_id".
		 topic.playEnded();
		 stopPlaying();

		myapp().topicPlayed();
		
		Intent returnIntent = new Intent();
		returnIntent.putExtra("topic_id", topic.getId() );

		setResult(RESULT_OK, returnIntent);

		finish();
	}

	/**
	 * Moves forward by one. Past the end, it finishes when no batch is offered. When a batch is
	 * offered, it stays on the current page with a close button and the next-batch button.
	 * Example: with 10 questions at position 9, pos_questions becomes 10, no question is shown,
	 * and the bar is built with 11.
	 */
	protected void showNextQuestion() {
		explanationIsShowing = false;

		setFlipToLeft(myViewFlipper);

		pos_questions++;
		if (pos_questions < questions.size())
			showQuestion();
		else {
			if (!offerNextQuestions()) {
				topicCompleted();
			}
			else {
				setNextActionClose(true);
				questionBottomBar = (QuestionBottomBar) topicActivityLayoutParent.findViewById(R.id.questionBottomBar);

				if(mode != Constants.starredQuestionMode && mode != 1) {
					setupBottomBar(pos_questions + 1);
				} else {
					questionBottomBar.setVisibility(View.GONE);
		 		}
			}
		}
	}

	protected void showQuestion() {
		// Covers a null or empty list and any position outside 0 to size - 1 by ending the topic.
		if (questions == null || pos_questions < 0 || pos_questions > questions.size() - 1) {
			MeldenorLog.Log("e", getLocalClassName(), "showQuestion", this, "requested to show question "+pos_questions+" but array out of range or questions null");
			topicCompleted();
		}
		else {
			if (selectedChoices == null) {
				selectedChoices = new ArrayList<Choice>();
			} else
				selectedChoices.clear();

			// System.gc() is only a request, and the runtime may ignore it.
			question = null;
			System.gc();
			question = questions.get(pos_questions);

			shareIcon.setTag(question);

			// In starred mode and in mode 1 no question page is built, and the explanation is
			// shown at once.
			if (mode == Constants.starredQuestionMode || mode == 1) {
				showExplanation();
			}
			else {
				stopPlaying();

				// Two layouts are built on the first call and then reused in turn, exactly like
				// the explanation layouts.
				while (questionParentArray.size() < 2)
					questionParentArray.add(getQuestionParent());

				if (questionParentElement == 0) questionParentElement = 1; else questionParentElement = 0;

				questionParent = questionParentArray.get(questionParentElement);
				questionParent.setInflater(inflater);
				questionParent.setQuestion(question);

				// The flag icon is tagged even while hidden, so it always refers to the question
				// on screen.
				flagIcon.setVisibility(View.GONE);
				flagIcon.setTag(question);
				shareIcon.setVisibility(View.VISIBLE);
				shareIcon.setTag(question);

				adLayout = (LinearLayout) topicActivityLayoutParent.findViewById(R.id.adLayout);

				configureAdLayout(true);

				questionBottomBar = (QuestionBottomBar) topicActivityLayoutParent.findViewById(R.id.questionBottomBar);

				nextActionButton.setVisibility(View.GONE);
				alternativeActionButton.setVisibility(View.GONE);

				explanationIsShowing = false;
				inhibitChoiceRowClick = false;

				topicTopBar.setVisibility(View.VISIBLE);
				questionBottomComposite.setVisibility(View.VISIBLE);

				questionSettingsImage.setVisibility(View.VISIBLE);

				questionStarImage.setSelected(question.getStarred());

				// Must follow the assignment of question, because setupBottomBar reads its percent
				// correct for the difficulty banner.
				setupBottomBar(pos_questions);

				questionParentFinalPreparation();

				questionParent.updateFontSize();

				//add the question parent layout to the flipper
				myViewFlipper.removeView(questionParent);
				myViewFlipper.addView(questionParent);
				myViewFlipper.showNext();

				cleanUpFlipper(this.myViewFlipper, 1);

				ImageView star = (ImageView) topicActivityLayoutParent.findViewById(R.id.questionStarImage);

				// Tagging the star is what lets onQuestionStarClick accept the tap.
				star.setTag(question);
			}
		}
	}

	/**
	 * Setup the question bottom bar.
	 * @param currentQuestion the current question number to show in the bar.
	 */
	private void setupBottomBar(int currentQuestion) {
		// Rebuilds the bar for the given question number, then recolours the difficulty banner for
		// the current question. The animation and the banner layout lookup happen only on the
		// first call; later calls keep the same controller.
		questionBottomBar.setInflater(inflater);
		questionBottomBar.setTopic(topic);
		questionBottomBar.setQuestions(questions);
		questionBottomBar.setCurrentQuestionNumber(currentQuestion);
		questionBottomBar.build();

		if(this.difficultyLayoutRotateAnim == null || this.difficultyLayoutRotateAnimController == null) {
			difficultyLayoutRotateAnim = AnimationUtils.loadAnimation(this, R.anim.question_difficulty_banner);
			difficultyLayoutRotateAnimController = new LayoutAnimationController(difficultyLayoutRotateAnim, 0);
		}

		if(questionBannerLayout == null){
			questionBannerLayout = (LinearLayout) topicActivityLayoutParent.findViewById(R.id.questionBannerLayout);
			questionBannerLayout.setLayoutAnimation(difficultyLayoutRotateAnimController);
		}

		Double percentCorrect = question.getPercentCorrect();

		TextView difficultyBanner = (TextView) findViewById(R.id.questionDifficultyBanner);
		difficultyBanner.setText(getString(BannerUtils.getQuestionDifficultyBannerText(percentCorrect)));
		difficultyBanner.setBackgroundColor(getResources().getColor(BannerUtils.getQuestionDifficultyBannerBackgroundColor(percentCorrect)));
		difficultyBanner.setTextColor(getResources().getColor(BannerUtils.getQuestionDifficultyBannerTextColor(percentCorrect)));
	}

	/**
	 * The ad area is hidden when the topic has no ads, when running in an emulator, or when the
	 * layout is missing. If the ad manager reports no publisher id, it is given adMobPublisherId.
	 * The area then stays hidden until the listener reports a received ad. Both callers here pass
	 * requestFresh as true.
	 */
	protected void configureAdLayout(boolean requestFresh) {
		if (adLayout != null) {
			if (topic.getAd() && !MyApp.isEmulator()) {
				adLayout.setVisibility(View.VISIBLE);
				// get our AdView object from the XML layout
				AdView adView = (AdView) adLayout.findViewById(R.id.ad);

				if (adView != null) {
					if (AdManager.getPublisherId(this) == null) {
						MeldenorLog.Log("e", "TopicActivity", "configureAdLayout", this,
								"AdManager returning publisherId is null, setting to:" + adMobPublisherId);
						AdManager.setPublisherId(adMobPublisherId);
					}

					adView.setAdListener(new AdListener() {
						@Override
						public void onFailedToReceiveAd(AdView arg0) {
							adLayout.setVisibility(View.GONE);
						}

						@Override
						public void onFailedToReceiveRefreshedAd(AdView arg0) {
							adLayout.setVisibility(View.GONE);
						}

						@Override
						public void onReceiveAd(AdView arg0) {
							adLayout.setVisibility(View.VISIBLE);
						}

						@Override
						public void onReceiveRefreshedAd(AdView arg0) {
							adLayout.setVisibility(View.VISIBLE);
						}
					});

					// Hidden until the first ad arrives. Failures to receive an ad keep it hidden.
					adLayout.setVisibility(View.GONE);

					if (requestFresh)
						adView.requestFreshAd();
				}
			}
			else
				adLayout.setVisibility(View.GONE);
		}
		else
			MeldenorLog.Log("e", getLocalClassName(), "configureAdLayout", this, "adLayout is null");
	}

	protected void questionParentFinalPreparation() {

	}

	protected QuestionParentLayout getQuestionParent() {
		// Inflated without a parent; showQuestion later adds it to the flipper.
		return (QuestionParentLayout) inflater.inflate(R.layout.template_question_parent, null);
	}

	// shows the start page inside the view flipper
	protected void showStartPage() {
		// The top and bottom bars are hidden while the start page is up. showQuestion makes them
		// visible again.
		topicTopBar.setVisibility(View.GONE);
		questionBottomComposite.setVisibility(View.GONE);

		BuildTopicStartScreen builder = new BuildTopicStartScreen(this, inflater);
		setFlipToTop(myViewFlipper);

		View v = null;
		try {
			v = builder.build();
		} catch (Exception e) {
			MeldenorLog.Log("e", getPackageCodePath(), "showStartPage, building view", this, e);
		}

		Button startButton = (Button) v.findViewById(R.id.topicStartButton);
		if (startButton != null)
			startButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) { onStartTap(v); }
			});

		myViewFlipper.addView(v);
		myViewFlipper.showNext();
	}

	/**
	 * Always restarts from the first question. An empty list ends the topic right away.
	 */
	private void onStartTap(View v) {
		setFlipToLeft(myViewFlipper);
		pos_questions = 0;
		topic.playStarted();
		if (pos_questions < questions.size()) showQuestion(); else topicCompleted();
	}

	/**
	 * Taps count only when no tracked dialog is showing, no explanation is up, and no next-batch
	 * offer is on screen. A choice already selected is not added again. Example: for a question
	 * with 2 correct choices, the first tap only stores that choice, tapping it again keeps the
	 * count at 1, and a second different choice reaches 2 and submits.
	 */
	public void onChoiceRowClick(View v) {
		if ( (showingDialog==null || !showingDialog.isShowing() ) &&
			 !explanationIsShowing &&
			 !inhibitChoiceRowClick
		   ) {
			if (v instanceof ChoiceRow) {
				ChoiceRow choiceRow = (ChoiceRow) v;
				choiceRow.setSelected(true);
				Choice choice = choiceRow.getChoice();
				if (selectedChoices.indexOf(choice) < 0) selectedChoices.add(choice);

				if (selectedChoices.size() >= question.getNumberOfCorrectChoices()) {
					GeneralTask task = new GeneralTask() {
						/**
						 * Submit the answer in the background so that we get feedback ASAP for the user.
						 */
						private ArrayList<Choice> _choices;
						// The task gets its own copy of the selected choices, so clearing
						// selectedChoices for the next question cannot change what is saved.
						private Question _question;

						@Override
						public Object run() {
							// Runs at minimum priority so the dialog on the main thread gets
							// feedback first. A database error is logged and the task still
							// returns true.
							Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

							try {
								_question.refresh();
								_question.clearChoices();
								boolean correct = true;
								// An empty selection is stored as incorrect. Otherwise the answer
								// is correct only if every submitted choice is correct.
								if (_choices.size() == 0)
									correct = false;
								else {
									for (Choice _choice: _choices) {
										if (! _choice.getCorrect()) correct = false;
										_question.submitAnswer(_choice);
									}
								}
								_question.setCorrect(correct);
								_question.save_as_user();
							} catch (SQLException ex) {
								MeldenorLog.Log(ex);
							}
							return true;
						}
						public GeneralTask setChoices(Question answered, ArrayList<Choice> choices) {
							_question = answered;
							_choices = choices;
							return this;
						}
					}.setChoices(question, new ArrayList<Choice>(selectedChoices));

					submitPriority(task);

					if (showingDialog!=null && showingDialog.isShowing()) showingDialog.cancel();

					boolean correct = true;	// as stored: every selected choice is correct
					for (Choice _choice: selectedChoices) if (! _choice.getCorrect()) correct = false;
					showExplanation = false;
					// Only an explicit always, or ifIncorrect combined with a wrong answer, turns
					// the explanation on. Any other stored value, including never or no value at
					// all, makes questionDelayOver go straight to the next question.
					int explanationPreference = MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "explanationsPreference");
					if (explanationPreference == Constants.explanationsShowAlways) {
						showExplanation = true;
					}
					else
						if (explanationPreference == Constants.explanationsShowIfIncorrect && !correct ) showExplanation = true;

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					View dialogView = inflater.inflate(R.layout.question_result_dialog, null);

					ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					dialogView.setLayoutParams(layoutParams);

					ImageView image = (ImageView) dialogView.findViewById(R.id.questionResultDialogImage);
					TextView text = (TextView) dialogView.findViewById(R.id.questionResultDialogText);


					// If the dialog layout lacks the image or the text view, neither the dialog
					// nor the delay task is posted.
					if (image != null && text != null) {
						if (correct) {
							text.setText(getString(R.string.correct_em));
							image.setBackgroundResource(R.drawable.v_correct);
						}
						else {
							text.setText(getString(R.string.incorrect));
							image.setBackgroundResource(R.drawable.v_incorrect);
						}

						builder.setView(dialogView);

						showingDialog = builder.create();

						// Cannot be cancelled by the user. questionDelayOver closes it when the
						// delay ends.
						showingDialog.setCancelable(false);
						showingDialog = setDialogPosition(showingDialog);
						showingDialog.show();

						questionDelayHandler.postDelayed(questionDelayTask, Constants.postQuestionDelayMS);	//<--- questionDelayTask is run in 400 ms
					}
				}
			}
		}
	}

	/**
	 * One shared task, so every answer routes through questionDelayOver.
	 */
	private Runnable questionDelayTask = new Runnable() {
		@Override
		public void run() {
			questionDelayOver();
		}
	};

	/**
	 * Any tracked dialog is closed first. The settings dialog offers larger text, smaller text and
	 * the explanation preference; each button is wired only if present in the layout.
	 */
	public void onQuestionSettingsClick(View v) {
		if (showingDialog!=null && showingDialog.isShowing()) showingDialog.cancel();

		int[] anchorLocation = {-1, -1};
		if (v != null) v.getLocationOnScreen(anchorLocation);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = inflater.inflate(R.layout.question_dialog, null);

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogView.setLayoutParams(layoutParams);

        Button textLarger = (Button) dialogView.findViewById(R.id.QuestionDialogLargerTextButton);
        if (textLarger != null)
            textLarger.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) { onTextLargerButton(v); }
            });


		Button textSmaller = (Button) dialogView.findViewById(R.id.QuestionDialogSmallerTextButton);
		if (textSmaller != null)
			textSmaller.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) { onTextSmallerButton(v); }
			});

		Button explanation = (Button) dialogView.findViewById(R.id.QuestionDialogExplanationButton);
		if (explanation != null)
			explanation.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) { onExplanationButton(v); }
			});

		builder.setView(dialogView);

		showingDialog = builder.create();

		showingDialog = setDialogPosition(showingDialog);

		showingDialog.setCancelable(true);

		showingDialog.show();
	}

	/**
	 * Removes the title and moves the window through the attributes of showingDialog. Every caller
	 * assigns showingDialog from builder.create() just before calling, so showingDialog and dialog
	 * are the same object here.
	 */
	private AlertDialog setDialogPosition(AlertDialog dialog){
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams WMLP = showingDialog.getWindow().getAttributes();
		WMLP.x = 1;   //x position
		WMLP.y = -200;   //y position

		return dialog;
	}

	/**
	 * The font update goes to whichever page is showing, as tracked by explanationIsShowing.
	 */
	protected void refreshQuestionTextSize() {
		if (! explanationIsShowing)
			questionParent.updateFontSize();
		else
			explanationParent.updateFontSize();
	}

	/**
	 * Called when user pressed larger or smaller buttons for question content.
	 * Stores this in the sharedPreference 'preferredTextSize'.
	 * @param amount 1 if larger, -1 if smaller.
	 */
	protected void adjustTextSize(int amount) {
		// A stored value equal to Constants.errorInt means no value is set, so
		// Constants.defaultTextSize is the starting point. The result is clamped, so pressing
		// larger at Constants.maxTextSize leaves it there. Reading goes through
		// sharedPreferenceManager, while writing goes to the same "login" preferences directly.
		int textSize = MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "preferredTextSize");
		if (textSize == Constants.errorInt) textSize = Constants.defaultTextSize;
		textSize += amount;
		if (textSize < Constants.minTextSize) textSize = Constants.minTextSize;
		if (textSize > Constants.maxTextSize) textSize = Constants.maxTextSize;
		getSharedPreferences("login", 0).edit().putInt("preferredTextSize", textSize).apply();	// read back at once by the page
		refreshQuestionTextSize();
	}

	public void onTextLargerButton(View v) {
		adjustTextSize(1);
	}

	public void onTextSmallerButton(View v) {
		adjustTextSize(-1);
	}

	/**
	 * The radio button for the stored preference is pre-checked. The dialog is shown only when the
	 * group, all three buttons and the OK button are found. A new choice takes effect at the next
	 * answer, because onChoiceRowClick recomputes showExplanation each time.
	 */
	protected void onExplanationButton(View v) {
		if (showingDialog!=null && showingDialog.isShowing()) showingDialog.cancel();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = inflater.inflate(R.layout.explanation_dialog, null);

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogView.setLayoutParams(layoutParams);

		int explanationsPreference = MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "explanationsPreference");
		explanationRadioGroup = (RadioGroup) dialogView.findViewById(R.id.ExplanationRadioGroup);
		RadioButton always = (RadioButton) dialogView.findViewById(R.id.explanationRadioButtonShowAlways);
		RadioButton ifIncorrect = (RadioButton) dialogView.findViewById(R.id.explanationRadioButtonShowIfIncorrect);
		RadioButton never = (RadioButton) dialogView.findViewById(R.id.explanationRadioButtonShowNever);

		if (explanationRadioGroup != null && always != null && ifIncorrect != null && never != null) {
			if (explanationsPreference == Constants.explanationsShowAlways)			always.setChecked(true);
			else if (explanationsPreference == Constants.explanationsShowIfIncorrect)	ifIncorrect.setChecked(true);
			else if (explanationsPreference == Constants.explanationsShowNever)		never.setChecked(true);

			builder.setTitle(getString(R.string.showExplanation));
			Button okButton = (Button) dialogView.findViewById(R.id.explanationOKButton);

			if (okButton != null) {
				okButton.setText(getString(R.string.ok));
				okButton.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						int checkedButton = explanationRadioGroup.getCheckedRadioButtonId();
						int selection = -2;
						if (checkedButton == R.id.explanationRadioButtonShowAlways)	selection = Constants.explanationsShowAlways;
						else if (checkedButton == R.id.explanationRadioButtonShowNever)		selection = Constants.explanationsShowNever;
						else if (checkedButton == R.id.explanationRadioButtonShowIfIncorrect)	selection = Constants.explanationsShowIfIncorrect;
						// Stays -2 when no known button is checked, and in that case the stored
						// preference is left unchanged.
						if (selection != -2) {
							MyApp.sharedPreferenceManager.putSharedPreferencesInt("login", "explanationsPreference", selection);
						}
						showingDialog.cancel();
					}
				});

				builder.setView(dialogView);

				showingDialog = builder.create();
				showingDialog.setCancelable(false);
				showingDialog = setDialogPosition(showingDialog);
				showingDialog.show();
			}
		}
	}

	/**
	 * Only a left swipe on an explanation page is consumed, by moving to the next question. Every
	 * other swipe returns false.
	 */
	@Override
	protected boolean swipeTo(String direction) {
		boolean result = false;

		if (explanationIsShowing && "L".equals(direction)) {
			showNextQuestion();
			result = true;
		}
		return result;
	}

	/**
	 * Both next handlers lead to the same step.
	 */
	public void onNextQuestionButton(View v) {
		showNextQuestion();
	}

	public void onExplanationNextButton(View v) {
		showNextQuestion();
	}

	/**
	 * Ends the topic just as the close button does.
	 */
	public void onQuestionCloseButton(View v) {
		topicCompleted();
	}

	/**
	 * The image state flips first. setQuestion then runs on the main thread and records the new
	 * state, so the saved flag matches what the user sees. The question saved is the current
	 * question field, not the view's tag.
	 */
	public void onQuestionStarClick(View v) {
		if (v != null && v.getTag() instanceof Question) {
			questionStarImage.setSelected(! questionStarImage.isSelected());

			GeneralTask task = new GeneralTask() {
				private Question question;
				private boolean starred;

				@Override
				public Object run() {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					try {
						question.refresh();
						question.setStarred(starred);
						question.save_as_user();
					} catch (SQLException ex) {
						MeldenorLog.Log(ex);
					}
					return true;
				}
				public GeneralTask setQuestion(Question question) {
					this.question = question;
					this.starred = questionStarImage.isSelected();
					return this;
				}
			}.setQuestion(question);

			submitPriority(task);

		}
	}

	/**
	 * The yes/no dialog stores the answer either way, using the question the tapped view is tagged
	 * with.
	 */
	public void likeQuestion(final View v) {
		if (v != null && v.getTag() instanceof Question) {
			DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setQuestionLike((Question) v.getTag(), true);
					dialog.dismiss();
				}
			};

			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setQuestionLike((Question) v.getTag(), false);
					dialog.dismiss();
				}
			};

			show2WayDialog(getString(R.string.didYouEnjoyThisQuestionQM), getString(R.string.yes), getString(R.string.no), positiveListener, negativeListener);
		}
	}

	/**
	 * Saved on a plain new thread rather than through submitPriority. Database errors are only
	 * logged.
	 */
	protected void setQuestionLike(final Question question, final boolean like) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					question.refresh();
					question.setLike(like);
					question.save_as_user();
				} catch (SQLException ex) {
					MeldenorLog.Log(ex);
				}
			}
		};

		new Thread(r).start();
	}


	/**
	 * The bundle keys are used as they stand, colons included. The question id is added only when
	 * the tapped view carries a question tag.
	 */
	public void shareQuestion(View v) {
		Bundle b = new Bundle();
		String message = "#meldenor";
		b.putString("msgBody:", message);
		b.putString("msgSubject:", topic.getName());
		if (v.getTag() instanceof Question) {
			Question q = (Question) v.getTag();
			b.putString(Constants.msgQuestionId, q.getId());
		}
		share(b);
	}

	/**
	 * Untagged views are ignored. The question is kept in currentQuestion before
	 * FlagQuestionActivity is opened with its id.
	 */
	public void flagQuestion(View v) {
		if (v != null && v.getTag() instanceof Question) {
            currentQuestion = (Question) v.getTag();

            Intent i = new Intent(this, FlagQuestionActivity.class);
            i.putExtra("questionId", currentQuestion.getId());

            startActivity(i);
        }
	}

	/**
	 * Each of the three flag options maps to its own support address string, and the email
	 * concerns the last question passed to flagQuestion. Any other option is passed to the
	 * superclass.
	 */
	@Override
	protected void meldenorDialogReturnedValue(int option) {
		if (option == R.string.flagDialogContentIssue)
			sendSupportEmail(R.string.meldenorContentSupportEmail, currentQuestion);
		else if (option == R.string.flagDialogAppIssue)
			sendSupportEmail(R.string.meldenorAppSupportEmail, currentQuestion);
		else if (option == R.string.flagDialogOtherIssue)
			sendSupportEmail(R.string.meldenorOtherSupportEmail, currentQuestion);
		else super.meldenorDialogReturnedValue(option);
	}

	/**
	 * The subject holds the question id, the topic name and id, and the app version. The body is
	 * the support text, a few blank lines, then the system info.
	 */
	protected void sendSupportEmail(int address, Question q) {
		String version = getAppVersion();
		sendEmail(
				getString(address),
				"Flagged Question (" + q.getId() + ") in Topic (" + q.getTopic().getName() + " " + q.getTopic().getId() + ") "+version,
				getString(R.string.meldenorSupportEmailBody) + "\n\n\n\n\n" + MeldenorLog.getSystemInfo(this));
	}

	/**
	 * Wraps the package versionName between "v" and "a". If the package lookup fails, the result
	 * is an empty string and the subject just lacks a version.
	 */
	protected String getAppVersion() {
		String version = "";
		try {
			version = "v" + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "a";
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}


	/**
	 * The back key always ends the topic and reports the key as handled.
	 */
	@Override
	protected boolean backButtonHandled(KeyEvent event) {
		topicCompleted();
		return true;
	}

	/**
	 * Both current pages are stopped, since either may have been playing.
	 */
	private void stopPlaying() {
		if (questionParent != null) questionParent.stopPlaying();
		 if (explanationParent != null) explanationParent.stopPlaying();
	}

	/**
	 * The icon bounces, then the question's Facebook text, with the hashtag form replaced by the
	 * plain word, is sent through the "stream.publish" dialog. Cancelling that dialog finishes the
	 * activity.
	 */
	private void onFacebookButtonClick(View v) {
        v.startAnimation(MeldenorAnimations.buttonBounceAnimation(0, 1000));
        String message = null;
        if (v.getTag() instanceof Question) {
            message = ((Question) v.getTag()).getFacebookText(this);
        }
        Facebook facebook = getFacebook();
        Bundle params = new Bundle();
        params.putString("message", message.replace("#meldenor", "Meldenor"));
        facebook.dialog(this, "stream.publish", params, new Facebook.DialogListener() {
            @Override
            public void onFacebookError(FacebookError e) {
            }

            @Override
            public void onError(DialogError e) {
            }

            @Override
            public void onComplete(Bundle values) {
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    /**
     * The icon bounces, then the question's tweet text is sent. An untagged view or a failed send
     * shows the tweeting error dialog.
     */
    private void onTwitterButtonClick(View v) {
        v.startAnimation(MeldenorAnimations.buttonBounceAnimation(0, 1000));
        boolean ok = false;
        if (v != null && v.getTag() instanceof Question) {
            String message = ((Question) v.getTag()).getTweetText(this);
            ok = ShareUtils.sendTweet(this, message);
        }
        if (!ok) {
            showOKDialog(getString(R.string.errorTweeting));
        }
    }
}
