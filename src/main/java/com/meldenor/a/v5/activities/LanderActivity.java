/*
 * Builds the shared lander screen: a TabHost with five tabs, each filling its content when
 * selected. The topics, review and my-topics tabs each hold a ViewFlipper that stacks deeper views
 * (category lists, topic lists, summaries, lessons) and removes them again on Back. onCreate calls
 * the subclass hooks in a fixed order, and onResume re-syncs currentTab and jumps to home after a
 * completed topic. Topic lists come back through ApiTask and APIHandler from TP0004 (by category)
 * or TP0006 (by search word). categoryStack moves in step with the categories flipper, so Back
 * restores currentCategoriesNode. The mission buttons start a mission or apply for it through
 * MS0002, saving the mission's flags before and after the call.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.API;
import com.meldenor.a.v5.api.APIHandler;
import com.meldenor.a.v5.api.MS0002;
import com.meldenor.a.v5.api.TP0004;
import com.meldenor.a.v5.api.TP0006;
import com.meldenor.a.v5.layoutUtils.BuildConfigView;
import com.meldenor.a.v5.layoutUtils.BuildHistoryView;
import com.meldenor.a.v5.layoutUtils.BuildIncorrectQuestionView;
import com.meldenor.a.v5.layoutUtils.BuildStarredQuestionView;
import com.meldenor.a.v5.layoutUtils.MeldenorProgressBar2;
import com.meldenor.a.v5.layoutUtils.MyTopicsDetailLayout;
import com.meldenor.a.v5.layoutUtils.MyTopicsTabLayout;
import com.meldenor.a.v5.layoutUtils.ReviewTabHomeLayout;
import com.meldenor.a.v5.layoutUtils.ReviewViewBuilder;
import com.meldenor.a.v5.layoutUtils.TopicSummaryLayout;
import com.meldenor.a.v5.layoutUtils.WebViewFactory;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.ApiTask;
import com.meldenor.a.v5.pojo.CategoryRowTag;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Mission;
import com.meldenor.a.v5.pojo.MissionTopic;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.User;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.viewer.R;

import java.util.Stack;
import java.util.UUID;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.codehaus.jackson.JsonNode;

/**
 * Base of the landers: the tabs (home, my topics, review, topics/search, config), topic summaries,
 * category rows and the mission buttons.
 */
public abstract class LanderActivity extends MeldenorV5Activity {
	protected TabHost tabHost;
	/**
	 * Tag of the tab last shown, set by tabChanged and onResume; backButtonHandled uses it to pick
	 * which flipper to step back in.
	 */
	protected String currentTab;
	protected Topic currentTopic;
	/**
	 * Taken from the intent's topic_id in onResume, before the home tab is shown for a completed
	 * topic.
	 */
	protected String completedTopicId;
	/**
	 * Built once in onCreate and handed to every TopicSummaryLayout.
	 */
	protected LayoutAnimationController animController;
	protected ViewFlipper categoriesViewFlipper;
	/**
	 * Node of the view on top of the categories flipper: a category's json, the search's node, or
	 * whatever was current when a summary or lesson was pushed.
	 */
	protected JsonNode currentCategoriesNode;
	protected ScrollView tabConfigParent;
	/**
	 * Holds, for each view pushed on the categories flipper above its root, the node that was
	 * current before it; cleared whenever the root is rebuilt.
	 */
	private Stack<JsonNode> categoryStack = new Stack<JsonNode>();
	/**
	 * Null until the review tab is first shown; showTabReview creates it then.
	 */
	private ViewFlipper reviewViewFlipper;
	private ViewFlipper myTopicsViewFlipper;
	
	/**
	 * Shared listeners for the rows built below, so every row of a kind forwards to one handler,
	 * and subclasses can override the protected ones.
	 */
	private View.OnClickListener categoryRowListener = new View.OnClickListener() {
		public void onClick(View v) {
			onCategoryRowClick(v);
		}
	};
	private View.OnClickListener topicRowListener = new View.OnClickListener() {
		public void onClick(View v) {
			onTopicRowClick(v);
		}
	};
	private View.OnClickListener reviewListener = new View.OnClickListener() {
		public void onClick(View v) {
			onReviewRowClick(v);
		}
	};
	private View.OnClickListener myTopicsItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			onMyTopicsItemClick(v);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The 0 delay makes every child of a layout using this controller animate at the same
		// time.
		animController = new LayoutAnimationController(AnimationUtils.loadAnimation(this, R.anim.home_page_banner), 0);
		// The order matters: setTabs looks up tabHost in the layout set by setMyContentView, and
		// setMyViewListener needs topicSearchButton to exist in that layout.
		setMyContentView();
		setTabs();
		getMyViewDetail();
		setMyViewListener();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (tabHost != null) {
			currentTab = tabHost.getCurrentTabTag();
		}
		if (Constants.tabConfig.equals(currentTab)) {
			showTabConfig();	// shows a sign-in made while the lander was behind
		}
		Intent i = getIntent();
		// The extra is removed so that a later resume with the same intent does not count the
		// topic as completed again.
		if (i.getBooleanExtra(Constants.topicCompleted, false)) {
			i.removeExtra(Constants.topicCompleted);
			completedTopicId = i.getStringExtra(Constants.topic_id);
			setTopicCompletedStartTab();
		}
	}
	
	/**
	 * The layout set here must contain tabHost, the five tab content ids, and the search button,
	 * edit text and progress views looked up below.
	 */
	protected abstract void setMyContentView();
	
	protected abstract void getMyViewDetail();
	
	/**
	 * Called on every selection of the home tab, and again after a completed topic even when home
	 * is already showing.
	 */
	protected abstract void showTabMeldenor();
	
	/**
	 * The summary is expected to go onto the given flipper; here that is myTopicsViewFlipper.
	 */
	protected abstract void showMissionSummary(Mission m, ViewFlipper flipper);
	
	protected void setTabs() {
		tabHost = (TabHost) findViewById(R.id.tabHost);
		// setup() is required before addTab when the TabHost comes from findViewById rather than a
		// TabActivity.
		tabHost.setup();
		// The first tab added becomes current, so the lander opens on home. The tags are the
		// Constants that tabChanged and backButtonHandled compare, and the Search tab's content is
		// R.id.tabCategories.
		addTab(Constants.tabMeldenor, getString(R.string.home), R.drawable.home_icon, R.id.tabMeldenor);
		addTab(Constants.tabMyTopics, "My Topics", R.drawable.my_topics, R.id.tabMyTopics);
		addTab(Constants.tabReview, "Review", R.drawable.review, R.id.tabReview);
		addTab(Constants.tabTopics, "Search", R.drawable.magnify, R.id.tabCategories);
		addTab(Constants.tabConfig, "Config", R.drawable.gear, R.id.tabConfig);
		// The listener is attached after the tabs are added, so tabChanged is not called for the
		// initial home tab here.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				tabChanged(tabId);
			}
		});
	}
	
	private void addTab(String tag, String label, int icon, int content) {
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		spec.setIndicator(label, getResources().getDrawable(icon));
		spec.setContent(content);
		tabHost.addTab(spec);
	}
	
	protected void setMyViewListener() {
		findViewById(R.id.topicSearchButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSearchButton(v);
			}
		});
	}
	
	protected void tabChanged(String tabId) {
		currentTab = tabId;
		// showTabTopics(null) means the categories come from categories.json when the tab's root
		// is rebuilt.
		if (Constants.tabMeldenor.equals(tabId)) {
			showTabMeldenor();
		} else if (Constants.tabTopics.equals(tabId)) {
			showTabTopics(null);
		} else if (Constants.tabReview.equals(tabId)) {
			showTabReview();
		} else if (Constants.tabMyTopics.equals(tabId)) {
			showTabMyTopics();
		} else if (Constants.tabConfig.equals(tabId)) {
			showTabConfig();
		}
	}
	
	protected void setTopicCompletedStartTab() {
		// setCurrentTabByTag does not fire the change listener for the tab already current, so in
		// that case tabChanged is called directly to redraw home.
		if (Constants.tabMeldenor.equals(tabHost.getCurrentTabTag())) {
			tabChanged(Constants.tabMeldenor);
		} else {
			tabHost.setCurrentTabByTag(Constants.tabMeldenor);
		}
	}
	
	// Topics tab: the categories from categories.json (or the given node's), kept while deeper views show
	protected void showTabTopics(JsonNode categoriesNode) {
		categoriesViewFlipper = (ViewFlipper) findViewById(R.id.categoriesViewFlipper);
		// The flipper is rebuilt only while it holds at most its root. A deeper stack, say root,
		// sub-category and topic list (3 children), survives switching tabs, while a lone root is
		// rebuilt from the node each time the tab is shown.
		if (categoriesViewFlipper.getChildCount() <= 1) {
			if (categoriesNode == null) {
				// loadJsonFile gives null when the file is neither stored nor in the assets;
				// getCategoriesView then builds an empty table.
				categoriesNode = MyApp.mLoader.loadJsonFile("", Constants.categoriesFilename);
			}
			categoriesViewFlipper.removeAllViews();
			// The stack is cleared because the flipper now starts again at its root.
			categoryStack.clear();
			currentCategoriesNode = categoriesNode;
			categoriesViewFlipper.addView(getCategoriesView(categoriesNode));
		}
	}
	
	private View getCategoriesView(JsonNode node) {
		View view = inflater.inflate(R.layout.template_categories_tab_view, null);
		TableLayout table = (TableLayout) view.findViewById(R.id.categoriesTable);
		// A null node, or one without categories, yields the view with an empty table.
		JsonNode categories = (node == null) ? null : node.get(Constants.categories);
		if (categories != null) {
			for (JsonNode category : categories) {
				JsonNode children = category.get(Constants.categories);
				TableRow row = (TableRow) inflater.inflate(R.layout.template_category_row, null);
				((TextView) row.findViewById(R.id.templateCategoryRowText)).setText(JsonUtils.toString(category.get(Constants.name)));
				// hasChildren is true only for a non-empty categories array; onCategoryRowClick
				// uses it to choose between drilling down and fetching topics.
				row.setTag(new CategoryRowTag(JsonUtils.toString(category.get(Constants.id)), category, children != null && children.size() > 0));
				row.setOnClickListener(categoryRowListener);
				table.addView(row);
			}
		}
		return view;
	}
	
	// a category shows its sub-categories, or else its topics (TP0004)
	protected void onCategoryRowClick(View v) {
		if (!categoriesViewFlipper.isFlipping()) {
			// The selected state stays until clearSelectedViews resets it.
			v.setSelected(true);
			CategoryRowTag tag = (CategoryRowTag) v.getTag();
			if (tag.hasChildren()) {
				// The category's own json becomes the current node, and its children fill the new
				// view.
				showInCategoriesFlipper(getCategoriesView(tag.getJson()), tag.getJson());
			} else {
				// Leaf category: its topics are fetched by id with TP0004, and the category's json
				// becomes the node restored when Back leaves the list.
				loadTopicList(new TP0004(myapp(), Config.apiUrl, tag.getId(), this), tag.getJson(), JsonUtils.toString(tag.getJson().get(Constants.name)));
			}
		}
	}
	
	// topicSearchButton (android:onClick in the course app's layout)
	public void onSearchButton(View v) {
		EditText searchText = (EditText) findViewById(R.id.topicSearchEditText);
		String word = searchText.getText().toString().trim();
		// Empty or whitespace-only input sends no request.
		if (word.length() > 0) {
			hideSoftKeyboard(searchText);
			// The search keeps currentCategoriesNode as the node of the new view, so Back leaves
			// the node unchanged.
			loadTopicList(new TP0006(myapp(), Config.apiUrl, word, this), currentCategoriesNode, word);
		}
	}
	
	// what = the word searched or the category's name, for the no-results message
	private void loadTopicList(API api, final JsonNode node, final String what) {
		// The progress view stays visible until the handler runs, which hides it for every result,
		// failed ones included.
		findViewById(R.id.searchProgress).setVisibility(View.VISIBLE);
		submitPriority(new ApiTask(api, new APIHandler() {
			@Override
			public void handleMessage(APIResult result) {
				findViewById(R.id.searchProgress).setVisibility(View.GONE);
				showTopicList(result, node, what);
			}
		}));
	}
	
	private void showTopicList(APIResult result, JsonNode node, String what) {
		// A null or failed result goes to apiFailed. A success whose topics are missing or empty
		// shows returnedNoResults with the word or category name, and pushes no view.
		if (result == null || !result.isSuccess()) {
			apiFailed(result);
		} else if (result.getJson().get(Constants.topics) == null || result.getJson().get(Constants.topics).size() == 0) {
			showOKDialog(getString(R.string.returnedNoResults, what));
		} else {
			View view = inflater.inflate(R.layout.template_categories_tab_view, null);
			TableLayout table = (TableLayout) view.findViewById(R.id.categoriesTable);
			for (JsonNode topicNode : result.getJson().get(Constants.topics)) {
				// Topic rows use template_topic_row and topicRowListener instead of the category
				// row layout and listener.
				TableRow row = getTopicRow(topicNode, R.layout.template_topic_row);
				row.setOnClickListener(topicRowListener);
				table.addView(row);
			}
			showInCategoriesFlipper(view, node);
		}
	}
	
	private void showInCategoriesFlipper(View view, JsonNode node) {
		// The push must happen before currentCategoriesNode is replaced, so that Back pops the
		// node that was showing.
		pushToCategoryStack(currentCategoriesNode);
		currentCategoriesNode = node;
		// The flip direction is set before showNext so the new view animates in from that side.
		setFlipToLeft(categoriesViewFlipper);
		categoriesViewFlipper.addView(view);
		categoriesViewFlipper.showNext();
	}
	
	protected void pushToCategoryStack(JsonNode node) {
		categoryStack.push(node);
	}
	
	// a row for a topic node (id, name) of a topics list; its tag is a CategoryRowTag without children
	protected TableRow getTopicRow(JsonNode topicNode, int layoutRes) {
		TableRow row = (TableRow) inflater.inflate(layoutRes, null);
		((TextView) row.findViewById(R.id.templateTopicRowText)).setText(JsonUtils.toString(topicNode.get(Constants.name)));
		row.setTag(new CategoryRowTag(JsonUtils.toString(topicNode.get(Constants.id)), topicNode, false));
		return row;
	}
	
	// a topic row opens the topic's summary, loading the topic first when it is not ready
	public void onTopicRowClick(View v) {
		if (!categoriesViewFlipper.isFlipping()) {
			v.setSelected(true);
			// The current node is pushed even though it stays the same, so each summary on the
			// categories flipper has a stack entry for Back to pop.
			Topic topic = Topic.getOrCreateById(myapp().getHelper(), ((CategoryRowTag) v.getTag()).getId(), true);
			pushToCategoryStack(currentCategoriesNode);
			setFlipToLeft(categoriesViewFlipper);
			showTopicSummary(topic, categoriesViewFlipper);
			// After showTopicSummary the summary is the flipper's current view, and that view is
			// passed to refreshTopic.
			if (!topic.isPriorityReady()) {
				refreshTopic(topic, categoriesViewFlipper.getCurrentView(), false, false);
			}
		}
	}
	
	protected void showTopicSummary(Topic topic, ViewFlipper flipper) {
		// currentTopic always names the topic of the last summary built, whatever flipper it went
		// to.
		currentTopic = topic;
		TopicSummaryLayout summary = (TopicSummaryLayout) inflater.inflate(R.layout.template_topic_summary_layout, null);
		summary.setInflater(inflater);
		summary.setHelper(myapp().getHelper());
		summary.setAnimController(animController);
		summary.setTopicsLoader(getTopicsLoader(null));
		summary.setResultReceiver(resultReceiver);
		summary.build(topic);
		summary.setTag(topic);
		MeldenorProgressBar2 progress = summary.getMyProgressBar();
		// The progress bar's tag is the topic id string, which onTopicSummaryProgressClick reads.
		progress.setTag(topic.getId());
		progress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTopicSummaryProgressClick(v);
			}
		});
		flipper.addView(summary);
		flipper.showNext();
	}
	
	// topicSummaryStartButton (android:onClick), tag = topic id
	@Override
	public void onStartButtonClick(View v) {
		if (!handlingClickEvent) {
			// The flag is set before the activity starts, so further taps do nothing until it is
			// cleared.
			handlingClickEvent = true;
			showTopicActivity(false, (String) v.getTag(), Constants.nextQuestionsMode, v);
		}
	}
	
	// topicSummaryLessonLayout (android:onClick), tag = the lesson's html: shown over the summary until Back
	public void onLessonClick(View v) {
		View summary = v;
		// Climbs from the tapped view to the flipper's direct child, which is the
		// TopicSummaryLayout holding it.
		while (!(summary.getParent() instanceof ViewFlipper)) {
			summary = (View) summary.getParent();
		}
		View lesson = new WebViewFactory().getPopulatedWebview((String) v.getTag(), inflater, this, ((TopicSummaryLayout) summary).getTopic().getFileStorageDir(), null);
		// On the categories flipper the lesson goes through showInCategoriesFlipper, so it gets a
		// stack entry and Back stays aligned with the stack.
		if (summary.getParent() == categoriesViewFlipper) {
			showInCategoriesFlipper(lesson, currentCategoriesNode);
		} else {
			showInFlipper((ViewFlipper) summary.getParent(), lesson);
		}
	}
	
	// topicSummaryAuthorWebsiteButton (android:onClick), tag = the summary's topic
	public void onAuthorWebsiteButton(View v) {
		launchBrowser(((Topic) v.getTag()).getAuthorLink());
	}
	
	// the summary's progress bar, tag = topic id: the explanations of the last attempted questions
	protected void onTopicSummaryProgressClick(View v) {
		// Mode 1 is the same value onReviewRowClick uses for history rows.
		showTopicExplanations((String) v.getTag(), 1);
	}
	
	/**
	 * Lesson or summary views have no categoriesTable, so the null check skips them.
	 */
	protected void clearSelectedViews() {
		if (categoriesViewFlipper != null) {
			for (int pos = 0; pos < categoriesViewFlipper.getChildCount(); pos++) {
				ViewGroup table = (ViewGroup) categoriesViewFlipper.getChildAt(pos).findViewById(R.id.categoriesTable);
				if (table != null) {
					for (int row = 0; row < table.getChildCount(); row++) {
						table.getChildAt(row).setSelected(false);
					}
				}
			}
		}
	}
	
	private ViewFlipper addTabFlipper(int tabContentId) {
		ViewFlipper flipper = (ViewFlipper) inflater.inflate(R.layout.template_view_flipper, null);
		((ViewGroup) findViewById(tabContentId)).addView(flipper);
		return flipper;
	}
	
	/**
	 * Unlike showInCategoriesFlipper, this touches no category stack.
	 */
	private void showInFlipper(ViewFlipper flipper, View view) {
		setFlipToLeft(flipper);
		flipper.addView(view);
		flipper.showNext();
	}
	
	protected void showTabReview() {
		// The review home is built once. Child 0 stays that home layout and is refreshed every
		// time the tab is shown.
		if (reviewViewFlipper == null) {
			reviewViewFlipper = addTabFlipper(R.id.tabReview);
			ReviewTabHomeLayout home = (ReviewTabHomeLayout) inflater.inflate(R.layout.template_review_tab_home_layout, null);
			home.setInflater(inflater);
			home.setHelper(myapp().getHelper());
			home.setListener(reviewListener);
			reviewViewFlipper.addView(home);
		}
		((ReviewTabHomeLayout) reviewViewFlipper.getChildAt(0)).refresh();
	}
	
	// review rows: tag = title string id (android:onClick on template_review_questions_layout_row) lists the topics;
	// tag = "/title/topicId" (ReviewViewBuilder rows) opens the topic in the matching mode
	public void onReviewRowClick(View v) {
		// Integer tags open a list of topics: incorrectQuestions and starred get their own
		// builders, and any other title id gets the history view.
		if (v.getTag() instanceof Integer) {
			int titleId = (Integer) v.getTag();
			ReviewViewBuilder builder;
			if (titleId == R.string.incorrectQuestions) {
				builder = new BuildIncorrectQuestionView(this, inflater, myapp().getHelper());
			} else if (titleId == R.string.starred) {
				builder = new BuildStarredQuestionView(this, inflater, myapp().getHelper());
			} else {
				builder = new BuildHistoryView(this, inflater, myapp().getHelper());
			}
			builder.setListener(reviewListener);
			showInFlipper(reviewViewFlipper, builder.build(titleId));
		} else {
			// The tag starts with "/", so split gives an empty first part. For "/" +
			// getString(R.string.starred) + "/t1", parts[1] is the starred title and parts[2] is
			// "t1", which gives starredQuestionMode for topic t1; any other title keeps mode 1.
			String[] parts = ((String) v.getTag()).split("/");
			int mode = 1;
			if (parts[1].equals(getString(R.string.incorrectQuestions))) {
				mode = Constants.incorrectQuestionMode;
			} else if (parts[1].equals(getString(R.string.starred))) {
				mode = Constants.starredQuestionMode;
			}
			showTopicExplanations(parts[2], mode);
		}
	}
	
	protected void showTabMyTopics() {
		// Built once like the review tab; child 0 is the MyTopicsTabLayout that is refreshed on
		// every visit.
		if (myTopicsViewFlipper == null) {
			myTopicsViewFlipper = addTabFlipper(R.id.tabMyTopics);
			MyTopicsTabLayout home = (MyTopicsTabLayout) inflater.inflate(R.layout.template_tab_my_topics, null);
			home.setHelper(myapp().getHelper());
			home.setInflater(inflater);
			home.setMyTopicItemListener(myTopicsItemListener);
			home.setMyMissionItemListener(new View.OnClickListener() {
				public void onClick(View v) {	// tag = mission id
					showMissionSummary(Mission.getById(myapp().getHelper(), (String) v.getTag()), myTopicsViewFlipper);
				}
			});
			home.setTopBannerListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A fresh detail list is built and refreshed on each banner tap, then pushed
					// above the home.
					MyTopicsDetailLayout detail = (MyTopicsDetailLayout) inflater.inflate(R.layout.template_tab_my_topics_detail, null);
					detail.setHelper(myapp().getHelper());
					detail.setInflater(inflater);
					detail.setMyOnClickListener(myTopicsItemListener);
					detail.refresh();
					showInFlipper(myTopicsViewFlipper, detail);
				}
			});
			myTopicsViewFlipper.addView(home);
		}
		((MyTopicsTabLayout) myTopicsViewFlipper.getChildAt(0)).refresh();
	}
	
	// my topics icons (tag Topic) and detail rows (tag topic id)
	private void onMyTopicsItemClick(View v) {
		// Icons carry the Topic itself and detail rows only its id, which is looked up; both open
		// the same summary.
		Topic topic = (v.getTag() instanceof Topic) ? (Topic) v.getTag() : Topic.getById(myapp().getHelper(), (String) v.getTag());
		setFlipToLeft(myTopicsViewFlipper);
		showTopicSummary(topic, myTopicsViewFlipper);
	}
	
	protected void showTabConfig() {
		ViewGroup tabConfig = (ViewGroup) findViewById(R.id.tabConfig);
		// The view is rebuilt from scratch each time, so it reflects the current app user, for
		// example after a sign-in or a logout.
		tabConfig.removeAllViews();
		tabConfigParent = new BuildConfigView(this, inflater, myapp().getAppUser()).getView();
		tabConfig.addView(tabConfigParent);
		tabConfigParent.findViewById(R.id.tabConfigLogoutButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onLogoutButton(v);
			}
		});
	}
	
	// forgets the stored user and the session; a guest user takes its place
	public void onLogoutButton(View v) {
		// The guest gets a random UUID and is saved, so it stays in place of the old user.
		User guest = new User(getApplicationContext(), UUID.randomUUID().toString());
		guest.setGuestUser(true);
		myapp().setUser(guest);
		myapp().saveUser();
		((CookieStore) myapp().httpContext.getAttribute(ClientContext.COOKIE_STORE)).clear();
		showOKDialog(getString(R.string.youHaveBeenLoggedOut));
		showTabConfig();
	}
	
	// mission summary row buttons, tag = MissionTopic: starts the mission and its topic
	public void onMissionTopicButtonClick(View v) {
		if (!handlingClickEvent) {
			// The mission is started and saved before the click flag is set and the topic's
			// activity is launched.
			MissionTopic missionTopic = (MissionTopic) v.getTag();
			Mission mission = Mission.getById(myapp().getHelper(), missionTopic.getMissionId());
			mission.start();
			mission.save();
			handlingClickEvent = true;
			showTopicActivity(false, missionTopic.getTopicId(), Constants.nextQuestionsMode, v);
		}
	}
	
	// tag = mission id
	public void onMissionCompletedButton(View v) {
		showOKDialog(Mission.getById(myapp().getHelper(), (String) v.getTag()).getCompletionMessage());
	}
	
	// tag = mission id: applies through MS0002; MissionLoader sends it again while not submitted
	public void onApplyNowButton(View v) {
		User user = myapp().getAppUser();
		// Guests, and users without a user name, get the register prompt and no request is sent.
		if (user == null || user.isGuestUser() || user.getUserName() == null) {
			showOKDialog(getString(R.string.pleaseRegisterFirst));
			return;
		}
		final Mission mission = Mission.getById(myapp().getHelper(), (String) v.getTag());
		// applyRequested is saved before the call, so the request stays recorded even if the call
		// fails; applySubmitted is set only on success.
		mission.setApplyRequested(true);
		mission.save();
		submitPriority(new ApiTask(new MS0002(myapp(), Config.apiUrl, this, mission.getId()), new APIHandler() {
			@Override
			public void handleMessage(APIResult result) {
				if (result != null && result.isSuccess()) {
					mission.setApplySubmitted(true);
					mission.save();
				}
				// Runs for every result, after any save; it is protected, so subclasses can change
				// the message.
				handleMissionApplyResult(result);
			}
		}));
	}
	
	protected void handleMissionApplyResult(APIResult result) {
		if (result != null && result.isSuccess()) {
			showOKDialog(getString(R.string.applicationSuccessful));
		} else {
			showOKDialog(getString(R.string.applicationFailed));
		}
	}
	
	@Override
	protected boolean backButtonHandled(KeyEvent event) {
		// Only the three flipper tabs step back here; home and config go straight to super.
		ViewFlipper flipper = null;
		if (Constants.tabTopics.equals(currentTab)) {
			flipper = categoriesViewFlipper;
		} else if (Constants.tabReview.equals(currentTab)) {
			flipper = reviewViewFlipper;
		} else if (Constants.tabMyTopics.equals(currentTab)) {
			flipper = myTopicsViewFlipper;
		}
		// The root at index 0 is never removed; with only the root left, Back goes to super.
		if (flipper != null && flipper.getChildCount() > 1) {
			// The current view is captured before showPrevious so the view just left is the one
			// removed.
			View v = flipper.getCurrentView();
			setFlipToRight(flipper);
			flipper.showPrevious();
			flipper.removeView(v);
			// Trace: at root with an empty stack, tap category A (which has children): the stack
			// is [root] and the current node is A. Then tap its leaf B: the stack is [A... root,
			// A] and the current node is B. Back pops A, and Back again pops root.
			if (flipper == categoriesViewFlipper && !categoryStack.isEmpty()) {
				currentCategoriesNode = categoryStack.pop();
			}
			return true;
		}
		return super.backButtonHandled(event);
	}
}
