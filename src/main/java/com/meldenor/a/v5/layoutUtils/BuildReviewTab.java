/*
 * Builds the review tab as an Android view tree. getView stores the database helper, inflates the
 * tab template and fills three sections in order: a summary of question and topic counts, two rows
 * leading to incorrect and starred questions, and a bar chart of recent question history. The
 * order matters because getSummary fills the count fields and the topic list that
 * getReviewQuestions and getRecentTopics read, and getQuestionHistory fills historyData, which the
 * domain label formatter reads whenever the plot draws. Database reads go through ORMLite DAOs
 * from the helper. An SQLException is logged, and the affected counts stay at whatever they had
 * reached.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.QuestionHistorySummary;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.TimeUtils;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class BuildReviewTab extends ViewBuilder {
	private XYPlot mySimpleXYPlot;
	
	/**
	 * Per-day summaries built by loadQuestionHistory; QHistIndexFormat looks labels up in it by x
	 * index, so it must stay the same list the bar series were built from.
	 */
	ArrayList<QuestionHistorySummary> historyData;
	/**
	 * Reset to zero by getQuestionHistory and increased by one for each domain label the formatter
	 * writes.
	 */
	int domainLabelIndex;
	
	/**
	 * Filled by getSummary, which resets them to zero first, so calling it again recounts rather
	 * than adds; getReviewQuestions reads the incorrect and starred counts.
	 */
	int attemptedQuestionCount;
	int correctQuestionCount;
	int incorrectQuestionCount;
	int starredQuestionCount;
	int silverTrophyCount;
	int goldTrophyCount;
	
	/**
	 * Topics with recorded play time, collected by getSummary; getRecentTopics iterates it, so
	 * getSummary must run first or the list is still null.
	 */
	ArrayList<Topic> allTopics;
	
	/**
	 * Set at the start of getView; every query method dereferences it, so they only work once
	 * getView has been entered.
	 */
	DatabaseHelper helper;
	
	public BuildReviewTab(Context c, LayoutInflater inflater) {
		super(c,inflater);
	}
	
	/**
	 * topicListener is attached to the history section, whose tag is the questionHistory string
	 * resource id, so the shared listener can tell that click apart by its tag.
	 */
	public View getView(DatabaseHelper helper, View.OnClickListener topicListener) {
		this.helper = helper;
		
		LinearLayout tabReviewSummary =  (LinearLayout)inflater.inflate(R.layout.template_tab_review, null);
		
		RelativeLayout summaryDivider = (RelativeLayout)tabReviewSummary.findViewById(R.id.tabReviewSummaryDivider);
		TextView summaryDividertext = (TextView)summaryDivider.findViewById(R.id.dividerTextLeft);
		summaryDividertext.setText(context.getString(R.string.summary));
		LinearLayout summaryParent = (LinearLayout)tabReviewSummary.findViewById(R.id.tabReviewSummaryParent);
		// getSummary must run before getReviewQuestions below, since it sets the incorrect and
		// starred counts that the rows display.
		summaryParent.addView(getSummary());
		
		RelativeLayout reviewQuestionsDivider = (RelativeLayout)tabReviewSummary.findViewById(R.id.tabReviewQuestionsDivider);
		TextView reviewQuestionsDividertext = (TextView)reviewQuestionsDivider.findViewById(R.id.dividerTextLeft);
		reviewQuestionsDividertext.setText(context.getString(R.string.reviewQuestions));
		LinearLayout reviewQuestionsParent = (LinearLayout)tabReviewSummary.findViewById(R.id.tabReviewQuestionsParent);
		reviewQuestionsParent.addView(getReviewQuestions());
			
		RelativeLayout questionHistoryDivider = (RelativeLayout)tabReviewSummary.findViewById(R.id.tabReviewQuestionHistoryDivider);
		TextView questionHistoryDividertext = (TextView)questionHistoryDivider.findViewById(R.id.dividerTextLeft);
		questionHistoryDividertext.setText(context.getString(R.string.questionHistory));
		LinearLayout questionHistoryParent = (LinearLayout)tabReviewSummary.findViewById(R.id.tabReviewQuestionHistoryParent);
		questionHistoryParent.addView(getQuestionHistory());
		questionHistoryParent.setTag(R.string.questionHistory);	// opens BuildHistoryView (LanderActivity.onReviewRowClick)
		questionHistoryParent.setOnClickListener(topicListener);

		return tabReviewSummary;
	}

	private RelativeLayout getSummary() {
		RelativeLayout result =  (RelativeLayout)inflater.inflate(R.layout.template_review_summary_layout, null);

		NumberCounter correctQuestionsCounter = (NumberCounter)result.findViewById(R.id.reviewSummaryNumberCounter);
		correctQuestionsCounter.setInflater(inflater);

		// The counts are reset here because the fields persist between calls; without this a
		// second getView would add to the earlier totals.
		attemptedQuestionCount = 0;
		correctQuestionCount = 0;
		incorrectQuestionCount = 0;
		starredQuestionCount = 0;
		
		silverTrophyCount = 0;
		goldTrophyCount = 0;
		
		try {
			// load # attempted and correct
			Dao<Question,String> questionDao = helper.getQuestionDao();
			QueryBuilder<Question,String> query = questionDao.queryBuilder();
			// ORMLite filters on the column name; each attempted question is counted as either
			// correct or incorrect, so correct plus incorrect always equals attempted, even if the
			// loop is cut short by an exception.
			query.where().eq("attempted",true);
			for(Question q : questionDao.query(query.prepare())) {
				attemptedQuestionCount++;
				if(q.getCorrect()) {
					correctQuestionCount++;
				} else {
					incorrectQuestionCount++;
				}
			}
		} catch (SQLException se) {
			MeldenorLog.Log("e", "BuildReviewTab", "loadQuestionHistory-attemptedQuestions", context, se);
		}
		
		try {
			// load # starred questions
			Dao<Question,String> questionDao = helper.getQuestionDao();
			QueryBuilder<Question,String> query = questionDao.queryBuilder();
			query.where().eq("starred",true);
			// Only rows are counted; the loop variable itself is not read.
			for(Question question : questionDao.query(query.prepare())) {
				starredQuestionCount++;
			}
		} catch (SQLException se) {
			MeldenorLog.Log("e", "BuildReviewTab", "loadQuestionHistory-starredQuestions", context, se);
		}
		
		// A topic counts as started only when its getTimeTaken value is positive, which is tested
		// separately from the total_seconds_played column used in the query filter.
		int numberOfStartedTopics = 0;
		
		int totalTopicSeconds = 0;
		try {
			// The list is replaced before the query, so on an SQLException it holds only the
			// topics read before the failure, possibly none.
			allTopics = new ArrayList<Topic>();
			Dao<Topic,String> topicDao = helper.getTopicDao();	
			QueryBuilder<Topic,String> query = topicDao.queryBuilder();
			query.where().gt("total_seconds_played", 0);
			for(Topic topic : topicDao.query(query.prepare())) {
				allTopics.add(topic);				
				// The sum is passed to TimeUtils.formatSecondsTimeForDisplay as seconds; for
				// example, topics with 90 and 45 give 135.
				totalTopicSeconds += topic.getTimeTaken();
				if(topic.getSilver_trophy()) {
					silverTrophyCount++;
				}
				if(topic.getGold_trophy()) {
					goldTrophyCount++;
				}
				if(topic.getTimeTaken()>0) {
					numberOfStartedTopics++;
				}
			}
		} catch (SQLException e) {
			MeldenorLog.Log("e", "BuildReviewTab", "loadQuestionHistory", context, e);
		}

		// UI
		correctQuestionsCounter.setDisplayValue(correctQuestionCount);
		correctQuestionsCounter.update();
		
		LinearLayout itemsParent = (LinearLayout)result.findViewById(R.id.reviewSummaryItemsParent);
		
			// Four summary tiles are added in a fixed order: answered count, total time, started
			// topics and gold trophies.
			itemsParent.addView(
					getSummaryItem(
							R.drawable.meldenor_small,
							"" + attemptedQuestionCount, 
							context.getResources().getString(R.string.answered)
							)
			);
			itemsParent.addView(
					getSummaryItem(
							R.drawable.clock,
							TimeUtils.formatSecondsTimeForDisplay(totalTopicSeconds), 
							context.getResources().getString(R.string.time)
							)
			);
			itemsParent.addView(
					getSummaryItem(
							R.drawable.topics,
							"" + numberOfStartedTopics, 
							context.getResources().getString(R.string.topics)
							)
			);
			itemsParent.addView(
					getSummaryItem(
							R.drawable.trophy,
							"" + goldTrophyCount, 
							context.getResources().getString(R.string.gold)
							)
			);

		return result;
	}
	
	// imageResource SHOULD BE A DRAWABLE taken from R.drawable - it is applied with setBackgroundResource
	private LinearLayout getSummaryItem(int imageResource, String imageText, String itemText) {
		// The detail item template must contain the three ids looked up below, or findViewById
		// returns null and setting them fails.
		LinearLayout result =  (LinearLayout)inflater.inflate(R.layout.template_review_summary_detail_item, null);
		
		ImageView image = (ImageView)result.findViewById(R.id.reviewSummaryDetailItemImage);
		TextView imageTextView = (TextView)result.findViewById(R.id.reviewSummaryDetailItemImageText);
		TextView itemTextView = (TextView)result.findViewById(R.id.reviewSummaryDetailItemText);
		
		image.setBackgroundResource(imageResource);
		imageTextView.setText(imageText);
		itemTextView.setText(itemText);
		
		return result;
	}
		
	private TableLayout getReviewQuestions() {
		TableLayout result = (TableLayout)inflater.inflate(R.layout.template_review_questions_layout, null);

		// The count decides singular or plural wording: 1 takes the singular string, while 0 and 2
		// or more take the plural, e.g. "0 " followed by the plural incorrect string. A row is
		// clickable only when its count is positive, and its tag is the string resource id that
		// the click handler receives.
		if(incorrectQuestionCount == 1) {
			result.addView(getReviewQuestionsRow(incorrectQuestionCount + " " + context.getString(R.string.incorrectQuestionLC), R.string.incorrectQuestions, incorrectQuestionCount>0));
		} else {
			result.addView(getReviewQuestionsRow(incorrectQuestionCount + " " + context.getString(R.string.incorrectQuestionsLC), R.string.incorrectQuestions, incorrectQuestionCount>0));
		}
		
		if(starredQuestionCount == 1) {
			result.addView(getReviewQuestionsRow(starredQuestionCount + " " + context.getString(R.string.starredQuestionLC), R.string.starred, starredQuestionCount>0));
		} else {
			result.addView(getReviewQuestionsRow(starredQuestionCount + " " + context.getString(R.string.starredQuestionsLC), R.string.starred, starredQuestionCount>0));
		}
		
		return result;
	}
	
	/**
	 * The tag is stored unchanged on the row so a shared click listener can tell which row was
	 * pressed; clickable only sets the flag, and no listener is attached here.
	 */
	private TableRow getReviewQuestionsRow(String rowText, Object tag, boolean clickable) {
		TableRow result = (TableRow)inflater.inflate(R.layout.template_review_questions_layout_row, null);
		
		TextView text = (TextView)result.findViewById(R.id.reviewQuestionsRowText);
		text.setText(rowText);
		
		result.setTag(tag);
		result.setClickable(clickable);
		
		return result;
	}
	
	/**
	 * Lays out topic icons three per table row, walking allTopics as filled by getSummary.
	 */
	private TableLayout getRecentTopics(View.OnClickListener topicListener) {
		TableLayout result = (TableLayout)inflater.inflate(R.layout.template_review_recent_topics_layout, null);
		
		// The pathways list is only checked for null; when it is null the table comes back with no
		// rows.
		List<Pathway> pathways = Pathway.getPathways(helper, 0);
		
		TableRow row = getRecentTopicsRow();
		LinearLayout rowLayout = (LinearLayout)row.findViewById(R.id.reviewRecentTopicsRowLayout);
		
		if(pathways != null) {
			for(Topic topic : allTopics) {
				// start a new row once the current one holds three icons
				if(rowLayout.getChildCount() >= 3) {
					result.addView(row);
					row = getRecentTopicsRow();
					rowLayout = (LinearLayout)row.findViewById(R.id.reviewRecentTopicsRowLayout);
				}
				
				// A topic gets an icon only when isPriorityReady is true and it has at least one
				// answered question. The full-row check above runs before this test, so a full row
				// is pushed as soon as the next topic is visited, even one that is then skipped.
				if(topic.isPriorityReady()==true && topic.getNumberOfAnswered(helper)>0) {
					TopicIcon viewToAdd = (TopicIcon)inflater.inflate(R.layout.template_topic_icon, null);
					if(viewToAdd!=null) {
						ImageView imageView = (ImageView)viewToAdd.findViewById(R.id.ribbonImage);
						topic.requestIcon(context, imageView, R.drawable.meldenor_logo);
						TextView imageText = (TextView)viewToAdd.findViewById(R.id.ribbonImageText);
						if(imageText!=null) {
							imageText.setText(topic.getName());
						}
						LinearLayout banner = (LinearLayout)viewToAdd.findViewById(R.id.ribbonBannerLayout);
						// The ribbon banner is hidden so only the icon and topic name show in this
						// grid.
						banner.setVisibility(View.GONE);
						// The topic id is the tag, so topicListener identifies the chosen topic
						// from the clicked view.
						viewToAdd.setTag(topic.getId());
						viewToAdd.setOnClickListener(topicListener);
						rowLayout.addView(viewToAdd);					
					}
				}
			}
			// The last row is added only if it holds at least one icon; for example, seven
			// qualifying topics give rows of 3, 3 and 1, and a list of exactly three qualifying
			// topics gives one row, added here.
			if(rowLayout.getChildCount() > 0) {
				result.addView(row);
			}
		}
		
		return result;
	}
	
	private TableRow getRecentTopicsRow() {
		TableRow result = (TableRow)inflater.inflate(R.layout.template_review_recent_topics_layout_row, null);
		return result;
	}
	
	///////////////////////////////////////////////////
	// Question History
	///////////////////////////////////////////////////
	private QuestionHistoryLayout getQuestionHistory() {
		// The label counter restarts each time the chart is rebuilt.
		domainLabelIndex = 0;
		int rangeMin = 0;
		// The Y axis runs from 0 to at least 5 and grows to the largest daily attempted count;
		// days with 3, 12 and 7 attempts give a fixed range of 0 to 12, while counts of 5 or less
		// keep 0 to 5.
		int rangeMax = 5;
		
		QuestionHistoryLayout result = (QuestionHistoryLayout)inflater.inflate(R.layout.template_question_history_layout, null);

		mySimpleXYPlot = (XYPlot)result.findViewById(R.id.questionHistoryDataPlot);
		
		historyData = loadQuestionHistory();
        
        // (Y_VALS_ONLY means use the element index as the x value)
        Number[] series1Numbers = new Number[historyData.size()];
        Number[] series2Numbers = new Number[historyData.size()];
        // Each day's position in historyData becomes its x value, so index 0 is the earliest day;
        // series1 holds attempted counts and series2 incorrect counts.
        int pos = 0;
        for(QuestionHistorySummary item : historyData) {
            series1Numbers[pos] = item.getNumberAttempted();
        	series2Numbers[pos] = item.getNumberIncorrect();
        	if(item.getNumberAttempted() > rangeMax) {
        		rangeMax = item.getNumberAttempted();
        	}
        	pos++;
        }
        XYSeries series1 = new SimpleXYSeries(Arrays.asList(series1Numbers), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, context.getString(R.string.correct));
        XYSeries series2 = new SimpleXYSeries(Arrays.asList(series2Numbers), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, context.getString(R.string.incorrect));

        mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.GRAY);
        mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));
        // The range grid is given the very same Paint object as the domain grid, so both share the
        // transparent colour and dash effect, and a later change to one changes the other.
        mySimpleXYPlot.getGraphWidget().setRangeGridLinePaint(mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint());
        mySimpleXYPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraphWidget().setMarginRight(5);
        mySimpleXYPlot.getGraphWidget().setMarginBottom(15);
        // FIXED stops the plot from rescaling the Y axis to the data, so the computed bounds are
        // used as they stand.
        mySimpleXYPlot.setRangeBoundaries(rangeMin, rangeMax, BoundaryMode.FIXED); // Set the values on Y axis
        mySimpleXYPlot.getDomainLabelWidget().pack();
        mySimpleXYPlot.setGridPadding(25, 15, 25, 0);
        mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        mySimpleXYPlot.getBorderPaint().setStrokeWidth(1);
        mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
        mySimpleXYPlot.getBorderPaint().setColor(Color.WHITE);
        mySimpleXYPlot.getLegendWidget().setHeight(20);

        BarFormatter barFormatter1 = new BarFormatter(Color.GREEN, Color.GREEN);
        BarFormatter barFormatter2 = new BarFormatter(Color.RED, Color.RED);
        mySimpleXYPlot.addSeries(series1, barFormatter1);
        mySimpleXYPlot.addSeries(series2, barFormatter2);

        BarRenderer barRenderer = (BarRenderer) mySimpleXYPlot.getRenderer(BarRenderer.class);

        // adjust the bar width
        if(barRenderer != null) {
        	// The bar width is set only when the plot reports a BarRenderer; otherwise the default
        	// width stays.
        	barRenderer.setBarWidth(40);
        }

		mySimpleXYPlot.setRangeStep(XYStepMode.SUBDIVIDE, 5);
        mySimpleXYPlot.setTicksPerRangeLabel(1);
        mySimpleXYPlot.setDomainLabel(context.getString(R.string.date));
        mySimpleXYPlot.setRangeLabel(context.getString(R.string.questions));
        mySimpleXYPlot.setDomainValueFormat(new QHistIndexFormat());
        // One domain subdivision per day in historyData, so each bar position gets one label from
        // QHistIndexFormat.
        mySimpleXYPlot.setDomainStep(XYStepMode.SUBDIVIDE, historyData.size());
        // Range labels show at most one decimal digit and no trailing zero, e.g. 2.4 prints as 2.4
        // and 3.0 as 3; parseObject returns null because labels are only ever formatted.
        mySimpleXYPlot.setRangeValueFormat( new Format() {
        		private static final long serialVersionUID = 1L;
        		NumberFormat formatter = new DecimalFormat("####.#");
                public StringBuffer format(Object obj, StringBuffer toAppendTo,
                        FieldPosition pos) {
                    Number num = (Number) obj;
                    toAppendTo.append(formatter.format(num));
                    return toAppendTo;
                }

                public Object parseObject(String source, ParsePosition pos) {
                    return null;
                }
            });
        mySimpleXYPlot.setMarkupEnabled(false);

		return result;
	}
	
	private ArrayList<QuestionHistorySummary> loadQuestionHistory() {
		ArrayList<QuestionHistorySummary> result = new ArrayList<QuestionHistorySummary>();
		
		// Time.month is zero-based like Calendar.MONTH, so the fields carry over directly; set
		// leaves the hour and minute from getInstance, so each summary date keeps the current time
		// of day.
		Time now = new Time();
		now.setToNow();

		Calendar myCal = Calendar.getInstance();
		myCal.set(now.year, now.month, now.monthDay);
			
		// one summary entry per day, from six days ago up to today
		myCal.add(Calendar.DATE, -6);
		// Constants.questionHistoryDaysToShow entries are created, each one day after the
		// previous, so the list is in ascending date order and its index is the chart's x value.
		for(int i = 0; i<Constants.questionHistoryDaysToShow;i++) {
			result.add(new QuestionHistorySummary(myCal.getTime()));
			myCal.add(Calendar.DATE, 1);
		}

		try {
			Dao<Question,String> questionDao = helper.getQuestionDao();
			QueryBuilder<Question,String> query = questionDao.queryBuilder();
			query.where().eq("attempted",true);
			// Passing false makes ORMLite sort descending, newest update first, which is what lets
			// the loop below stop early.
			query.orderBy("updated_ts", false);
			boolean inRange = true;
			Iterator<Question> iterator = questionDao.query(query.prepare()).iterator();
			// newest first: stop at the first question that falls outside the shown days
			while(inRange == true && iterator.hasNext()) {
				Question q = iterator.next();
				// inRange is cleared for each question and set again only when a day matches, and
				// log then records that question's correctness on that day. A question matching no
				// day ends the scan, so the remaining questions are never read.
				inRange = false;
				for(QuestionHistorySummary summaryItem : result) {
					if(summaryItem.matchesDate(q.getUpdatedTs())) {
						summaryItem.log(q.getCorrect());
						inRange = true;
						break;
					}
				}
			}
		} catch (SQLException e) {
			MeldenorLog.Log("e", "BuildReviewTab", "loadQuestionHistory", context, e);
		}
		
		return result;
	}
	
	/**
	 * Custom formatter class to convert int index to date labels on the domain axis
	 */
	private class QHistIndexFormat extends Format {
		private static final long serialVersionUID = 1L;

		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			Number num = (Number) obj;
			// Adding 0.5 then truncating rounds a non-negative x to the nearest index, e.g. 2.6
			// becomes 3 and 2.4 becomes 2; an index outside historyData appends nothing, leaving
			// that label empty.
			int roundNum = (int) (num.floatValue() + 0.5f);
			
        	if(historyData != null && roundNum>=0 && roundNum<historyData.size()) {
        		toAppendTo.append(historyData.get(roundNum).getDateForDisplay(context));
    			domainLabelIndex++;
        	}
			return toAppendTo;
		}
		
		@Override
		public Object parseObject(String string, ParsePosition position) {
			return null;
		}
	}
}
