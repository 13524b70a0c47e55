/*
 * An immutable message compared by value over severity, code, text and pid, so a set keeps one
 * copy of each; Jackson builds it through the annotated constructor from properties of the same
 * names.
 */
package com.vmware.em4j.cgc.domain;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A message surfaced to the user, about the system or, where a pid is given,
 * about one process
 */
public class Message {
	private final String severity;
	private final int code;
	private final String text;
	/**
	 * Null for a system-wide message.
	 */
	private final Long pid;

	@JsonCreator
	public Message(@JsonProperty("severity") String severity, @JsonProperty("code") int code,
			@JsonProperty("text") String text, @JsonProperty("pid") Long pid) {
		this.severity = severity;
		this.code = code;
		this.text = text;
		this.pid = pid;
	}

	public String getSeverity() {
		return severity;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public Long getPid() {
		return pid;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Message)) {
			return false;
		}
		Message m = (Message) o;
		// Objects.equals treats two null fields as equal, while a message with a pid never equals
		// one without.
		return Objects.equals(severity, m.severity) && code == m.code
				&& Objects.equals(text, m.text) && Objects.equals(pid, m.pid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(severity, code, text, pid);
	}
}
