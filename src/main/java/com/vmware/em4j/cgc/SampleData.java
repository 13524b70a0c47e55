package com.vmware.em4j.cgc;

import com.vmware.em4j.cgc.domain.Message;
import com.vmware.em4j.cgc.domain.Sample;
import com.vmware.em4j.cgc.impl.JavaProcessInternal;
import com.vmware.em4j.version.ComponentVersion;
import com.vmware.em4j.version.Version;

import java.util.LinkedList;
import java.util.List;

/**
 * Bundles one sample with the messages, process details and minimum component versions gathered
 * alongside it.
 */
public class SampleData {
	public final Sample sample;
	
	/**
	 * The list of messages and any other additional information which
	 * should be surfaced to the user.
	 * 
	 * Ensure that .equals() is defined for all members of messages (implicity
	 * or explicitly), to ensure that only novel information is surfaced 
	 * to the user.
	 */
	public final List<Message> messages;
	public final ComponentVersion minVersions;
	
	/**
	 * Detailed data on the processes running in the system.
	 */
	public final List<JavaProcessInternal> processes;
	
	/**
	 * All lists start empty and the versions start as a fresh ComponentVersion. The fields are
	 * final, but the lists stay mutable through the add methods.
	 */
	public SampleData(Sample sample) {
		this.sample = sample;
		this.messages = new LinkedList<Message>();
		this.minVersions = new ComponentVersion();
		this.processes = new LinkedList<JavaProcessInternal>();
	}
	
	public void addMessage(Message message) {
		this.messages.add(message);
	}
	
	public void addMessage(List<Message> messages) {
		this.messages.addAll(messages);
	}
	
	public void addProcess(JavaProcessInternal process) {
		this.processes.add(process);
	}
	
	public void addProcess(List<JavaProcessInternal> processes) {
		this.processes.addAll(processes);
	}
	
	/**
	 * Updates the most recent CGC version. The newer of old and new is retained
	 * 
	 * @param version
	 */
	public void updateCGCMinimumVersion(String version) {
		// A result of zero still replaces the stored version, so an equal version overwrites the
		// previous object.
		Version cgc = new Version(version);		
		if (cgc.compareTo(this.minVersions.getMinCGC()) >= 0) {
			this.minVersions.setMinCGC(cgc);
		}
	}
	
	/**
	 * Updates the most recent UI version. The newer ui or old is retained
	 * 
	 * @param version
	 */
	public void updateUIMinimumVersion(String version) {
		Version ui = new Version(version);
		// Same rule as the CGC version: ties overwrite.
		if (ui.compareTo(this.minVersions.getMinUI()) >= 0) {
			this.minVersions.setMinUI(ui);
		}
	}

	/**
	 * Updates the most recent agent version. The newer of agent or old is 
	 * retained
	 * 
	 * @param version
	 */
	public void updateAgentMinimumVersion(String version) {
		Version agent = new Version(version);
		// Same rule as the CGC version: ties overwrite.
		if (agent.compareTo(this.minVersions.getMinAgent()) >= 0) {
			this.minVersions.setMinAgent(agent);
		}
	}
}
