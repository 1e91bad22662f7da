/*
 * Persists one quiz question through ORMLite, holding both content from the server (type, text,
 * explanation, raw choices JSON, percent correct, referenced media file names) and the user's own
 * state (attempted, correct, starred, like, selected choices). Server content comes in through
 * updateWithJson, which marks the row as changed only when a field differs and gathers media names
 * through QuestionHelper. Choices are rebuilt from the stored JSON on every getChoices call.
 * List-valued columns are kept as strings and mirrored in lazily built list fields that are
 * written back on set or save, and saving as the user flags the row unsynced and saves its topic
 * too.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.ArrayListUtils;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.StringUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

@DatabaseTable
public class Question extends DBModel {

    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Topic topic;
    /**
     * Starts at -1 so the first updateWithJson that passes a different position counts as a
     * change.
     */
    @DatabaseField
    private int number = -1;
    @DatabaseField
    private String type;
    @DatabaseField
    private String text;
    @DatabaseField
    private String explanation;
    @DatabaseField
    private String json_choices;
    @DatabaseField
    private Boolean attempted = false;
    @DatabaseField
    private Boolean starred = false;
    @DatabaseField
    private Boolean correct = false;
    /**
     * Three states: null, which resetUserData restores, besides true and false.
     */
    @DatabaseField
    private Boolean like = null;
    @DatabaseField
    private int sync_status = DBModel.synced;
    @DatabaseField
    private Date updated_ts = null;
    /**
     * Column form of the selected choice keys; the list below is the in-memory copy and is not a
     * column.
     */
    @DatabaseField
    private String selected_choices;
    private ArrayList<String> selected_choices_list = null;
    /**
     * Stays -1.0 until a server value is applied.
     */
    @DatabaseField
    private double percent_correct = -1.0;
    /**
     * Column form of the media file names that getMyMediaFiles parses on first use.
     */
    @DatabaseField
    private String my_media_files;
    private ArrayList<String> myMediaFiles;

    public Question() {
    }

    public Question(String newId) {
        setId(newId);
    }

    @Override
    public Dao.CreateOrUpdateStatus save() throws SQLException {
        // addSelectedChoice changes only the list, so the column string is rebuilt here before the
        // row is written; without it, choices added since the last setSelectedChoices would not be
        // stored.
        selected_choices = ArrayListUtils.listToString(getSelectedChoices());
        return super.save();
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExplanation() {
        return this.explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getJsonChoices() {
        return this.json_choices;
    }

    public void setJsonChoices(String json_choices) {
        this.json_choices = json_choices;
    }

    public Boolean getAttempted() {
        return this.attempted;
    }

    public void setAttempted(Boolean attempted) {
        this.attempted = attempted;
    }

    public Boolean getStarred() {
        return starred;
    }

    public void setStarred(Boolean starred) {
        this.starred = starred;
    }

    public Boolean getCorrect() {
        return correct;
    }

    public Boolean getLike() {
        return like;
    }

    public void setLike(Boolean like) {
        this.like = like;
    }

    public int getSyncStatus() {
        return sync_status;
    }

    public void setSyncStatus(int sync_status) {
        this.sync_status = sync_status;
    }

    public Date getUpdatedTs() {
        return updated_ts;
    }

    public void setUpdatedTs(Date updated_ts) {
        this.updated_ts = updated_ts;
    }

    public void setCorrect(Boolean correct) {
        this.correct = correct;
    }

    public ArrayList<String> getSelectedChoices() {
        // Parsed once; later changes go to the list and reach the column only through
        // setSelectedChoices or save.
        if (selected_choices_list == null) {
            selected_choices_list = ArrayListUtils.stringToList(selected_choices);
        }
        return selected_choices_list;
    }

    public void setSelectedChoices(ArrayList<String> selectedChoices) {
        this.selected_choices_list = selectedChoices;
        // Passing null, as resetUserData does, leaves the list null so the next getSelectedChoices
        // rebuilds it from this column value.
        selected_choices = ArrayListUtils.listToString(selected_choices_list);
    }

    /**
     * Null keys and duplicates are ignored: with [a], adding a leaves [a] and adding b gives [a,
     * b]. The column is not touched until save.
     */
    public void addSelectedChoice(String selected_choice) {
        if (selected_choice != null) {
            if (selected_choices_list == null) {
                selected_choices_list = ArrayListUtils.stringToList(selected_choices);
            }

            if (selected_choices_list.size() > 0) {
                boolean found = false;
                for (String c : selected_choices_list) {
                    if (c.equals(selected_choice)) {
                        found = true;
                        break;
                    }
                }
                if (found == false) {
                    selected_choices_list.add(selected_choice);
                }
            } else {
                selected_choices_list.add(selected_choice);
            }
        }
    }

    public double getPercentCorrect() {
        return percent_correct;
    }

    public void setPercentCorrect(double percent_correct) {
        this.percent_correct = percent_correct;
    }

    /**
     * Parses json_choices on each call into new Choice objects bound to this question, taking the
     * key from "id" and cleaning the text for storage. A parse failure is logged and yields an
     * empty list. When the topic shuffles answers, two calls can return different orders, so
     * callers should not rely on indexes across calls.
     */
    public ArrayList<Choice> getChoices() {
        JsonNode json = null;
        try {
            json = JsonUtils.mapper().readValue(getJsonChoices(), JsonNode.class);
        } catch (IOException ex) {
            MeldenorLog.Log(ex);
            return new ArrayList<Choice>();
        }
        ArrayList<Choice> ret = new ArrayList<Choice>();
        Iterator<JsonNode> choices = json.getElements();
        while (choices.hasNext()) {
            JsonNode choice = choices.next();

            Choice c = new Choice();
            c.setQuestion(this);
            c.setKey(JsonUtils.toString(choice.get("id")));
            c.setText(StringUtils.cleanForDB(JsonUtils.toString(choice.get("text"))));
            c.setImage(JsonUtils.toString(choice.get("image")));
            c.setCorrect(JsonUtils.toBoolean(choice.get("correct")));
            c.setPercentInQuestion(JsonUtils.toDouble(choice.get("percent_in_question")));

            ret.add(c);
        }
        if (topic.getShuffleAnswers()) {
            Collections.shuffle(ret);
        }
        return ret;
    }

    /**
     * Order does not matter here, so the shuffle in getChoices has no effect on the count.
     */
    public int getNumberOfCorrectChoices() {
        int result = 0;
        ArrayList<Choice> choices = getChoices();
        if (choices != null) {
            for (Choice c : choices) {
                if (c.getCorrect()) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Only records the attempt and the choice key; correctness is not judged and nothing is saved,
     * so the caller must save afterwards.
     */
    public void submitAnswer(Choice choice) throws SQLException {
        setAttempted(true);
        addSelectedChoice(choice.getKey());
    }

    /**
     * Clears both forms so a stale column string is not parsed back into the list.
     */
    public void clearChoices() {
        this.selected_choices = null;
        this.selected_choices_list = null;
    }

    /**
     * Runs before a user-driven save: the row is flagged not_synced and stamped with the current
     * time for the sync code, and the topic is saved as the user as well.
     */
    @Override
    protected void beforeSaveAsUser() throws SQLException {
        this.sync_status = DBModel.not_synced;
        this.updated_ts = new Date();
        this.topic.save_as_user();
    }

    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public static Question getByKey(DatabaseHelper helper, String id) {
        Question question;
        try {
            Dao<Question, String> questionDao = helper.getQuestionDao();
            question = questionDao.queryForId(id);
        } catch (SQLException ex) {
            MeldenorLog.Log(ex);
            question = null;
        }
        return question;
    }

    /**
     * A new question gets its DAO so it can be saved later, but is written now only when autosave
     * is true. Any SQLException from the lookup or the save gives null.
     */
    public static Question getOrCreateByKey(DatabaseHelper helper, String id, Boolean autosave) {
        Question question;
        try {
            question = getByKey(helper, id);
            if (question == null) {
                Dao<Question, String> questionDao = helper.getQuestionDao();
                question = new Question(id);
                question.setDao(questionDao);
                if (autosave) {
                    question.save();
                }
            }
        } catch (SQLException ex) {
            MeldenorLog.Log(ex);
            question = null;
        }
        return question;
    }

    /**
     * Null-aware comparison: two nulls are unchanged, exactly one null is changed, otherwise
     * String.equals decides.
     */
    private boolean ischanged(String s1, String s2) {
        boolean result = true;
        if (s1 == null && s2 == null) {
            result = false;
        } else if (s1 == null || s2 == null) {
            result = true;
        } else {
            result = !s1.equals(s2);
        }
        return result;
    }

    /**
     * Media names are recomputed on every call and never count as a change. The topic is set only
     * when none is held, so a different topic passed for an existing question is ignored. The row
     * is saved only when some field differed and save_if_changed is true.
     */
    public void updateWithJson(JsonNode json, Topic topic, int number, boolean save_if_changed) throws SQLException {
        boolean updated = false;
        setMyMediaFiles(getHelper().getContentItems(json.toString()));

        if (this.topic == null) {
            updated = true;
            setTopic(topic);
        }

        if (this.number != number) {
            updated = true;
            this.number = number;
        }

        if (ischanged(getType(), JsonUtils.toString(json.get("type")))) {
            updated = true;
            setType(JsonUtils.toString(json.get("type")));
        }

        if (ischanged(getText(), JsonUtils.toString(json.get("text")))) {
            updated = true;
            setText(JsonUtils.toString(json.get("text")));
        }

        String explanation = null;
        // The explanation sits under "explanation"."text"; without an "explanation" object the
        // value is null, which clears a stored explanation.
        if(json.get("explanation") != null){explanation = JsonUtils.toString(json.get("explanation").get("text"));}
        if (ischanged(getExplanation(), explanation)) {
            updated = true;
            setExplanation(explanation);
        }

        // Exact double comparison against the server value.
        if (getPercentCorrect() != JsonUtils.toDouble(json.get("percent_correct"))) {
            updated = true;
            setPercentCorrect(JsonUtils.toDouble(json.get("percent_correct")));
        }

        // Choices are compared as serialized JSON text, so any difference in that text counts as a
        // change.
        if (ischanged(getJsonChoices(), json.get("choices").toString())) {
            updated = true;
            setJsonChoices(json.get("choices").toString());
        }

        if (updated && save_if_changed) {
            this.save();
        }
    }

    /**
     * HTML is stripped; text longer than 90 characters is cut to its first 79 plus "...", so a
     * 100-character text becomes 82 characters, before the question's share link and hashtag are
     * appended.
     */
    public String getTweetText(Context context) {

        String questionTextRaw = StringUtils.stripHTML(getText());

        if (questionTextRaw != null && questionTextRaw.length() > 90) {
            questionTextRaw = questionTextRaw.substring(0, 79) + "...";
        }

        return questionTextRaw + " http://my.quizapp.example/q/" + this.getId() + " #quizapp";
    }

    /**
     * Same as the tweet text but with no length limit; getEmailText reuses it.
     */
    public String getFacebookText(Context context) {
        String questionTextRaw = StringUtils.stripHTML(getText());

        return questionTextRaw + " http://my.quizapp.example/q/" + this.getId() + " #quizapp";
    }

    public String getEmailText(Context context) {
        return getFacebookText(context);
    }

    public boolean isContentLoaded() {
        return getHelper().isContentLoaded();
    }

    public boolean cache() {
        return getHelper().cache();
    }

    /**
     * Created on first use by getHelper, one per question instance.
     */
    private QuestionHelper myHelper;

    private QuestionHelper getHelper() {
        if (myHelper == null) {
            myHelper = new QuestionHelper(this);
        }
        return myHelper;
    }

    public ArrayList<String> getMyMediaFiles() {
        if (this.myMediaFiles == null) {
            this.myMediaFiles = ArrayListUtils.stringToList(my_media_files);
        }
        return this.myMediaFiles;
    }

    private void setMyMediaFiles(ArrayList<String> myMediaFiles) {
        this.myMediaFiles = myMediaFiles;
        this.my_media_files = ArrayListUtils.listToString(myMediaFiles);
    }

    /**
     * Clears only user state and keeps content, percent correct and sync status. A plain save is
     * used, not the user save path, so the row is not flagged unsynced; save errors are logged,
     * not thrown.
     */
    public void resetUserData(boolean save)
    {

        this.setCorrect(false);
        this.setAttempted(false);
        this.setLike(null);
        this.setSelectedChoices(null);
        this.setStarred(false);
        this.setUpdatedTs(null);
        if (save) {
            try {
                this.save();
            } catch (SQLException e) {
                MeldenorLog.Log("e", "Question", "resetUserData", null, e);
            }
        }

    }
}
