/*
 * Finds and fetches the media files a question's content refers to. getContentItems scans a JSON
 * string for text enclosed in each tag named in Constants.tokens, and the names found become the
 * question's media list. isContentLoaded and cache check those names against the cache folder of
 * the question's topic, and cache downloads missing ones from URLs listed in the topic JSON.
 */
package com.meldenor.a.v5.pojo;

import com.meldenor.a.v5.cacheutils.Cache;
import com.meldenor.a.v5.cacheutils.CacheFile;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class QuestionHelper {

    /**
     * Static, so it is shared by all helper instances; each getContentItems call replaces it and
     * extractForToken appends to it.
     */
    static ArrayList<String> result;
    Question question;

    public QuestionHelper(Question q) {
        question = q;
    }

    /**
     * Results are grouped by token in Constants.tokens order, and duplicates are kept.
     */
    public ArrayList<String> getContentItems(String json) {
        String[] tokens = Constants.tokens;
        result = new ArrayList<String>();

        for (String token : tokens) {
            extractForToken(token, json);
        }

        return result;
    }

    /**
     * Repeatedly finds a start tag, then the next end tag after it, adds the enclosed text when
     * non-empty, and resumes after that end tag. For token t, "<t>x</t><t></t>" adds only x. The
     * loop stops when no further start tag or end tag is found.
     */
    private void extractForToken(String token, String container) {
        String startToken = "<" + token + ">";
        String endToken = "</" + token + ">";

        int endPoint = 0;
        int indexOfstart = container.indexOf(startToken);
        boolean finished = false;
        while (indexOfstart >= 0 && !finished) {
            int indexOfEnd = container.indexOf(endToken, indexOfstart + startToken.length());
            if (indexOfEnd >= 0) {
                int startPoint = indexOfstart + startToken.length();
                endPoint = indexOfEnd;
                if (endPoint > container.length()) {
                    endPoint = container.length();
                    finished = true;
                }
                if (startPoint < endPoint) {
                    String found = container.substring(startPoint, endPoint);
                    result.add(found);
                }
            } else {
                // no closing tag left, so no further match is possible
                finished = true;
            }
            // Resumes searching just past the end tag that was matched.
            int startPoint = endPoint + endToken.length();
            if (startPoint < container.length()) {
                indexOfstart = container.indexOf(startToken, startPoint);
            } else {
                finished = true;
            }
        }
    }

    /**
     * True when there is no media list or every file is already in the cache; stops at the first
     * missing file.
     */
    public boolean isContentLoaded() {
        boolean result = true;
        if (question.getMyMediaFiles() != null) {
            String fullPath = getFullPath();
            for (String item : question.getMyMediaFiles()) {
                if (!Cache.exists(fullPath, item)) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    private String getFullPath() {
        return "topics/" + question.getTopic().getId() + "/";
    }


    /**
     * Skips files already cached, looks up a URL for each missing one and downloads it. Returns
     * false when any download fails or an exception occurs, for example when the topic JSON has no
     * "priority" object.
     */
    public boolean cache() {
        boolean cached = true;
        String urlString = null;

        try {
            JsonNode topicJson = question.getTopic().getTopicJson();
            JsonNode filesNode = topicJson.get("files");
            JsonNode priorityFilesNode = topicJson.get("priority").get("files");

            if (question.getMyMediaFiles() != null) {
                CacheFile cacher = new CacheFile(getFullPath());
                for (String item : question.getMyMediaFiles()) {
                    if (!Cache.exists(getFullPath(), item)) {
                        urlString = getUrlString(item, filesNode, priorityFilesNode);
                        // searchJson returns a node's JSON text, which for a string value keeps
                        // its surrounding quotes, so they are removed here.
                        if (urlString != null && urlString.startsWith("\"")) {
                            urlString = urlString.substring(1);
                        }
                        if (urlString != null && urlString.endsWith("\"")) {
                            urlString = urlString.substring(0, urlString.length() - 1);
                        }
                        // A file with no URL found is skipped and does not make the result false.
                        if (urlString != null && !cacher.get(urlString)) {
                            cached = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            MeldenorLog.Log("e", "QuestionHelper", "cache", null, e);
            cached = false;
        }

        return cached;
    }


    /**
     * Looks in the topic's "files" first and falls back to "priority"."files".
     */
    private String getUrlString(String toSearchFor, JsonNode node1, JsonNode node2) {
        String result = searchJson(toSearchFor, node1);

        if (result == null) {
            result = searchJson(toSearchFor, node2);
        }
        return result;
    }

    /**
     * Matches by substring against each element's JSON text and returns the first hit, or null
     * when nothing matches.
     */
    private String searchJson(String toSearchFor, JsonNode node) {
        String result = null;
        Iterator<JsonNode> iter = node.getElements();

        while (iter != null && iter.hasNext()) {
            JsonNode n = iter.next();
            if (n.toString().contains(toSearchFor)) {
                result = n.toString();
                break;
            }
        }
        return result;
    }

}
