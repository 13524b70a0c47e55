package com.vmware.em4j.cgc.domain;

import com.vmware.em4j.cgc.impl.JavaProcessInternal;
import com.vmware.em4j.version.ComponentVersion;

import java.util.List;

/**
 * What a sample carries for the user besides its data: the messages, the
 * minimum versions, and the details of the Java processes
 */
public class SystemInfo {
	private List<Message> messages;
	private ComponentVersion minVersions;
	private List<JavaProcessInternal> processes;

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	public ComponentVersion getMinVersions() {
		return minVersions;
	}

	public void setMinVersions(ComponentVersion minVersions) {
		this.minVersions = minVersions;
	}

	public List<JavaProcessInternal> getProcesses() {
		return processes;
	}

	public void setProcesses(List<JavaProcessInternal> processes) {
		this.processes = processes;
	}
}
