/*
 * Holds one mission id paired with one topic id, both set by the constructor and read through two
 * getters.
 */
package com.meldenor.a.v5.pojo;

public class MissionTopic {
	String missionId;
	String topicId;

	public MissionTopic(String missionId, String topicId) {
		this.missionId = missionId;
		this.topicId = topicId;
	}
	public String getMissionId() {
		return missionId;
	}
	public String getTopicId() {
		return topicId;
	}
}
