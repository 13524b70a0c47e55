package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.Converter;
import com.vmware.em4j.cgc.PublisherFactory;
import com.vmware.em4j.cgc.SampleData;
import com.vmware.em4j.cgc.Sampler;
import com.vmware.em4j.cgc.TypeStorage;
import com.vmware.em4j.cgc.domain.ConciseCatalogue;
import com.vmware.em4j.cgc.domain.RegularSample;
import com.vmware.em4j.cgc.domain.SystemInfo;
import com.vmware.em4j.cgc.domain.VersionHeader;
import com.vmware.em4j.version.ComponentVersion;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Sampler implementation that reads data from an archive
 *
 * Configurable time compression - 1 = normal, 2 = 2x speed etc. Warns when
 * the recorded data's version header does not match the running version.
 *
 */
public class ReplaySampler implements Sampler {
    private final TypeStorage<ConciseCatalogue> catalogueStorage;
    private final TypeStorage<VersionHeader> headerStorage;
    private final ConciseCatalogue catalogue;
    /**
     * Time compression factor. Replay time advances by rate seconds per wall-clock second, so 1
     * replays in real time and 2 at double speed.
     */
    private final int rate;
    /**
     * Timestamp of the first recorded sample; replay times are offsets from it. It stays 0 when
     * the catalogue is empty.
     */
    private long catalogueBaseTime = 0;
    private long replayStartTime = 0;
    private long lastReplayTime = 0;
    /**
     * Steps through the catalogue's raw sample arrays in order. nextSample is the first one not
     * yet reached; currentSample is the one last returned.
     */
    Iterator<long[]> itr;
    RegularSample nextSample;
    RegularSample currentSample;

    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Create a sampler which replays recorded data. This is done by doing
     * some sanity checks, pre-loading the inventory into memory, and then
     * combining data and time scaling inside here so that takeSample calls
     * return data at the appropriate time.
     *
     * @param data PublisherFactory URI for location of replay data
     * @param rate  the rate at which to replay data
     *
     * @throws IOException if inventory retrieval fails
     */
    public ReplaySampler(String data, int rate) throws IOException {
        PublisherFactory pf = new FileInventoryPublisherFactory(data);
        this.rate = rate;

        Converter<SystemInfo> systeminfoConverter = new JacksonConverter<SystemInfo>(SystemInfo.class);
        Converter<ConciseCatalogue> catalogueConverter = new JacksonConverter<ConciseCatalogue>(ConciseCatalogue.class);
        Converter<VersionHeader> headerConverter = new JacksonConverter<VersionHeader>(VersionHeader.class);

        catalogueStorage = new TypeStorage<ConciseCatalogue>(catalogueConverter, pf.getPublisher("historical"));
        headerStorage = new TypeStorage<VersionHeader>(headerConverter, pf.getPublisher("header"));
        // A version mismatch in the header only produces warnings; replay goes ahead regardless.
        VersionHeader recordedHeader = headerStorage.fetch();
        VersionHeader runningHeader = new VersionHeader();

        String recordedMinimum = recordedHeader.getMinimumCompatibleVersions().getCgc();
        String recordedVersion = recordedHeader.getMinimumCompatibleVersions().getCgc();

        if (ComponentVersion.VERSION.compareTo(recordedMinimum) < 0) {
            logger.warning("Running CGC version is " + ComponentVersion.VERSION
                    + " and minimum compatible version in recorded header is " + recordedMinimum);
        }

        if (ComponentVersion.CGC.compareTo(recordedVersion) > 0) {
            logger.warning("Minimum compatible version for running CGC is " + ComponentVersion.CGC
                    + " and version in recorded header is " + recordedVersion);
        }

        // read catalogue into memory, set up a stepper process
        catalogue = catalogueStorage.fetch();
        itr = catalogue.getSamples().iterator();
        // An empty catalogue leaves nextSample null, so takeSample and peek always return null.
        long[] sample = itr.hasNext() ? itr.next() : null;
        if (sample != null) {
            nextSample = new RegularSample();
            nextSample.setData(sample);
            // Both times are whole seconds, matching the sample timestamps they are compared with.
            replayStartTime = Calendar.getInstance().getTimeInMillis() / 1000;
            catalogueBaseTime = nextSample.getTimestamp();

        }
    }

    /**
     * Return the timestamp of the first sample in the catalogue being
     * replayed from.
     */
    public long getMaxAge() {
        return catalogueBaseTime;
    }

    /**
     * Return the current sample. Note that if multiple samples fall into the
     * replay window this may give stale results until it is caught up.
     */
    @Override
    public SampleData takeSample() {
        if (nextSample == null) {
            return null;
        }
        // Example: base 1000, next sample stamped 1030, rate 2. Sixteen seconds after start,
        // replayTime is 32, which is at least nextReplayTime 30, so the sample is taken.
        long nextReplayTime = nextSample.getTimestamp() - catalogueBaseTime;
        long replayTime = (((Calendar.getInstance().getTimeInMillis() / 1000) - replayStartTime) * rate);

        if (replayTime < lastReplayTime) {
            // The wall clock went backwards; shift the replay start time so
            // that replay keeps its rate.
            logger.warning("Negative clock skew detected during replay. Adjusting replay start time to preserve replay rate");

            // Moves the start back by the lost amount so later replay times do not drop below the
            // last one returned.
            replayStartTime = replayStartTime - (lastReplayTime - replayTime);
        }

        // At most one sample advances per call, so when several are due they come out one call at
        // a time.
        if (replayTime >= nextReplayTime) {
            // If we are ready for the next sample, advance.
            currentSample = nextSample;
            if (itr.hasNext()) {
                nextSample = new RegularSample();
                nextSample.setData(itr.next());
            } else {
                nextSample = null;
            }
        } else {
            // If we aren't, create a new dummy sample with the current time.
            RegularSample s = new RegularSample();
            s.setData(currentSample.getData());
            s.setTimestamp(replayTime + catalogueBaseTime);
            // and set this as the current sample.
            currentSample = s;
        }
        // Kept so the next call can detect the wall clock stepping backwards.
        lastReplayTime = replayTime;

        return new SampleData(currentSample);
    }

    /**
     * Return the current sample without advancing state, if data is available.
     * In ReplaySampler this double checks time, like takeSample, but does not
     * advance, so it doesn't have to worry about clock skew.
     */
    @Override
    public SampleData peek() {
        if (nextSample == null) {
            return null;
        }
        long nextReplayTime = nextSample.getTimestamp() - catalogueBaseTime;
        // Same computation as takeSample, but nothing is stored, so no skew adjustment is made.
        long replayTime = (((Calendar.getInstance().getTimeInMillis() / 1000) - replayStartTime) * rate);
        if (replayTime >= nextReplayTime) {
            return new SampleData(nextSample);
        }
        return new SampleData(currentSample);
    }

    /**
     * Lookup by id is not supported during replay; this always returns null.
     */
    @Override
    public SampleData takeSample(long id) {
        return null;
    }

}
