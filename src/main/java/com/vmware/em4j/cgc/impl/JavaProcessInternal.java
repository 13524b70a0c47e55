package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.domain.Em4jInfo;
import com.vmware.em4j.cgc.domain.HeapInfo;
import com.vmware.em4j.cgc.domain.Message;

import java.util.LinkedList;
import java.util.List;

/**
 * What was collected about one Java process, with the messages met on the way
 */
public class JavaProcessInternal {
	private long pid;
	private String mainClassName;
	private HeapInfo heapInfo;
	private Em4jInfo em4jInfo;
	private final List<Message> messages = new LinkedList<Message>();

	public JavaProcessInternal() {
	}

	public JavaProcessInternal(long pid) {
		this.pid = pid;
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getMainClassName() {
		return mainClassName;
	}

	public void setMainClassName(String mainClassName) {
		this.mainClassName = mainClassName;
	}

	public HeapInfo getHeapInfo() {
		return heapInfo;
	}

	public void setHeapInfo(HeapInfo heapInfo) {
		this.heapInfo = heapInfo;
	}

	/**
	 * @return the EM4J agent's versions, or null when the process has no agent
	 */
	public Em4jInfo getEm4jInfo() {
		return em4jInfo;
	}

	public void setEm4jInfo(Em4jInfo em4jInfo) {
		this.em4jInfo = em4jInfo;
	}

	void addMessage(String severity, int code, String text) {
		messages.add(new Message(severity, code, text, pid));
	}

	public List<Message> retrieveMessages() {
		return messages;
	}
}
