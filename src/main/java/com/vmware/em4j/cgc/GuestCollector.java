/*
 * Runs the collector loop: create turns the command line into a sampler and a publisher factory,
 * and main calls round every interval seconds, logging publish failures instead of stopping. The
 * sampler either replays a file or samples live through sigar, and the publishers write to stdout,
 * to a file or to guestinfo. Each round first honours a reset request read from the control record
 * (skipped with stdout), then adds the new sample to the catalogue and stores the header, system
 * and historical views. Messages sent from anywhere through publishMessage gather in one static
 * set, locked on itself, and each round drains them into the system view.
 */
package com.vmware.em4j.cgc;

import com.vmware.em4j.cgc.domain.ConciseCatalogue;
import com.vmware.em4j.cgc.domain.Message;
import com.vmware.em4j.cgc.domain.SystemInfo;
import com.vmware.em4j.cgc.domain.VersionHeader;
import com.vmware.em4j.cgc.impl.Catalogue;
import com.vmware.em4j.cgc.impl.FileInventoryPublisherFactory;
import com.vmware.em4j.cgc.impl.GuestInfoKeyValueOverflow;
import com.vmware.em4j.cgc.impl.GuestInfoPublisherFactory;
import com.vmware.em4j.cgc.impl.JacksonConverter;
import com.vmware.em4j.cgc.impl.JavaProcessInfoCollector;
import com.vmware.em4j.cgc.impl.LiveSampler;
import com.vmware.em4j.cgc.impl.ReplaySampler;
import com.vmware.em4j.cgc.impl.SigarHelper;
import com.vmware.em4j.cgc.impl.StdOutInventoryPublisherImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The guest collector: every interval it takes a sample, adds it to the
 * catalogue and publishes the views header, system and historical.
 */
public class GuestCollector {
	/** Samples kept; their concise catalogue fits one guestinfo key */
	static final int CATALOGUE_CAPACITY = 1000;
	/** Seconds of history kept: one week */
	static final int CATALOGUE_MAX_AGE = 7 * 24 * 60 * 60;
	private static final String USAGE = "Usage: [-interval SECONDS] [-replay FILE [-rate N]] [-file FILE | -stdout]";

	private static final Logger logger = Logger.getLogger(GuestCollector.class.getName());
	/**
	 * Insertion order is kept and equal messages collapse into one; every access synchronizes on
	 * this set because any thread may publish.
	 */
	private static final Set<Message> messages = new LinkedHashSet<Message>();

	final Catalogue catalogue = new Catalogue(CATALOGUE_CAPACITY, CATALOGUE_MAX_AGE);
	private final Sampler sampler;
	private final boolean stdout;
	private final int interval;
	/**
	 * The only view that round reads back; the other three are only written.
	 */
	private final TypeStorage<Control> control;
	private final TypeStorage<VersionHeader> header;
	private final TypeStorage<SystemInfo> system;
	private final TypeStorage<ConciseCatalogue> historical;

	GuestCollector(Sampler sampler, PublisherFactory publishers, boolean stdout, int interval) {
		this.sampler = sampler;
		this.stdout = stdout;
		this.interval = interval;
		// Each view pairs a JSON converter for its type with the publisher registered under its
		// own name.
		control = new TypeStorage<Control>(new JacksonConverter<Control>(Control.class), publishers.getPublisher("control"));
		header = new TypeStorage<VersionHeader>(new JacksonConverter<VersionHeader>(VersionHeader.class), publishers.getPublisher("header"));
		system = new TypeStorage<SystemInfo>(new JacksonConverter<SystemInfo>(SystemInfo.class), publishers.getPublisher("system"));
		historical = new TypeStorage<ConciseCatalogue>(new JacksonConverter<ConciseCatalogue>(ConciseCatalogue.class), publishers.getPublisher("historical"));
	}

	/**
	 * Build the collector from the command line arguments
	 * 
	 * @throws IllegalArgumentException for an unknown or incomplete option
	 */
	static GuestCollector create(String[] args) throws IOException {
		// Defaults: a 20 second interval, live sampling at rate 1, and guestinfo publishing.
		int interval = 20;
		String replay = null;
		int rate = 1;
		String file = null;
		boolean stdout = false;
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-interval")) {
					// A missing value pushes the index past the end and is reported by the catch
					// below; a non-numeric value throws NumberFormatException, itself an
					// IllegalArgumentException, so main prints the usage either way.
					interval = Integer.parseInt(args[++i]);
				} else if (args[i].equals("-replay")) {
					replay = args[++i];
				} else if (args[i].equals("-rate")) {
					rate = Integer.parseInt(args[++i]);
				} else if (args[i].equals("-file")) {
					file = args[++i];
				} else if (args[i].equals("-stdout")) {
					stdout = true;
				} else {
					throw new IllegalArgumentException("Unrecognized argument: " + args[i]);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// Only the last option can lack its value, so it is the one named; for example
			// "-interval" alone gives "Missing value for -interval".
			throw new IllegalArgumentException("Missing value for " + args[args.length - 1]);
		}

		Sampler sampler;
		if (replay != null) {
			sampler = new ReplaySampler(replay, rate);
		} else {
			SigarHelper helper = new SigarHelper();
			sampler = new LiveSampler(helper, new JavaProcessInfoCollector(helper));
		}
		PublisherFactory publishers;
		// -stdout takes precedence over -file when both are given.
		if (stdout) {
			publishers = new PublisherFactory() {
				@Override
				protected Publisher createPublisher(String identifier) {
					return new StdOutInventoryPublisherImpl();
				}
			};
		} else if (file != null) {
			publishers = new FileInventoryPublisherFactory(file);
		} else {
			publishers = new GuestInfoPublisherFactory();
		}
		return new GuestCollector(sampler, publishers, stdout, interval);
	}

	public static void main(String[] args) throws Exception {
		GuestCollector collector;
		try {
			collector = create(args);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			System.err.println(USAGE);
			// The return keeps collector definitely assigned for the loop below.
			System.exit(1);
			return;
		}
		// Runs until the process ends; any exception other than IOException leaves the loop and
		// ends main.
		while (true) {
			try {
				collector.round();
			} catch (IOException e) {
				logger.warning("Failed to publish: " + e.getMessage());
			}
			// The wait starts after each round, so rounds are spaced by the interval plus the
			// round's own time; 1000L keeps the product a long.
			Thread.sleep(collector.interval * 1000L);
		}
	}

	/**
	 * Apply the control record, take a sample and publish the views
	 */
	void round() throws IOException {
		if (!stdout) {
			Control c = control.fetch();
			if (c != null && c.getResetHistory()) {
				logger.info("Resetting history on request");
				catalogue.clear();
				// Clearing the record stops the next round from resetting again.
				control.clear();
			}
		}
		SampleData data = sampler.takeSample();
		// With no sample the catalogue stays as it is, but every view is still published.
		if (data != null) {
			catalogue.addSample(data.sample);
		}
		header.store(new VersionHeader());
		system.store(systemInfo(data));
		// 0 asks for the whole catalogue; on overflow ask for fewer entries until it fits
		int entries = 0;
		while (true) {
			try {
				historical.store(catalogue.generateConciseVersion(entries));
				return;
			} catch (GuestInfoKeyValueOverflow e) {
				// Each retry shrinks the request by at least one, so the loop ends; with 1000
				// samples and a viable percentage of 0.6, entries = min(999, 600) = 600, and a
				// second overflow at 0.95 gives min(599, 570) = 570.
				int asked = entries == 0 ? catalogue.size() : entries;
				entries = Math.min(asked - 1, (int) (asked * e.getViablePercentage()));
				if (entries < 1) {
					throw e;
				}
				logger.fine("Catalogue too large for one key, storing a concise version of " + entries + " entries");
			}
		}
	}

	/**
	 * Gather the published messages and the sample's information, each
	 * distinct message once
	 */
	private static SystemInfo systemInfo(SampleData data) {
		SystemInfo info = new SystemInfo();
		synchronized (messages) {
			if (data != null) {
				// The sample's messages join the set first, so one also published directly appears
				// only once.
				messages.addAll(data.messages);
				info.setMinVersions(data.minVersions);
				info.setProcesses(data.processes);
			}
			// A copy is stored because the set is cleared just after.
			info.setMessages(new ArrayList<Message>(messages));
			messages.clear();
		}
		return info;
	}

	public static void publishMessage(String severity, int code, String text) {
		// A system-wide message carries a null pid.
		publish(new Message(severity, code, text, null));
	}

	public static void publishMessage(String severity, int code, String text, long pid) {
		publish(new Message(severity, code, text, pid));
	}

	private static void publish(Message message) {
		synchronized (messages) {
			messages.add(message);
		}
	}
}
