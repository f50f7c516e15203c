/*
 * Keeps licenses and per-license usage counters in the datastore, keyed by a licensee string that
 * may be an email, a domain or an API key. License lookups yield trial, enterprise or free
 * LicenseEntity objects, and an expired license is turned into a free one when it is read. Each
 * counted property is a Sequence entity that lists the keys of several Counter entities. An
 * increment changes one randomly chosen shard, and the value is the sum of all shards. Datastore
 * work is wrapped in the static retry helpers, and subclasses can plug in through the empty cache
 * and onLicenseState hooks.
 */
package com.valdevel.appcore.server.migration.license;

import com.valdevel.appcore.server.migration.datastore.DatastoreService;
import com.valdevel.appcore.server.migration.datastore.Entity;
import com.valdevel.appcore.server.migration.datastore.EntityNotFoundException;
import com.valdevel.appcore.server.migration.datastore.KeyFactory;
import com.valdevel.appcore.server.migration.datastore.Query;
import com.valdevel.appcore.server.migration.datastore.Transaction;
import com.valdevel.appcore.server.migration.entities.AbstractEntity;
import com.valdevel.appcore.server.migration.entities.CounterEntity;
import com.valdevel.appcore.server.migration.entities.LicenseEntity;
import com.valdevel.appcore.server.migration.entities.SequenceEntity;
import com.valdevel.appcore.shared.License;
import com.valdevel.appcore.shared.LicenseState;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.cloud.datastore.Key;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LicensingTools {
	
	/**
	 * Gson adapter that writes byte arrays as Base64 strings and decodes them on read;
	 * entitySerializer registers it for the whole byte[] type hierarchy.
	 */
	static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
		// Decode byte[] from Base64 string
		@Override
		public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			return Base64.decodeBase64(json.getAsString());
		}

		// Encode byte[] to Base64 string
		@Override
		public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
			return new JsonPrimitive(Base64.encodeBase64String(src));
		}
	}
	

	private static final Logger logger = Logger.getLogger(LicensingTools.class.getName());

	/**
	 * Seeded with the start time and used only to pick which counter shard an increment goes to.
	 */
	protected final static Random generator = new Random(System.currentTimeMillis());

	protected static final JsonFactory JSON_FACTORY = new GsonFactory();

	/**
	 * Attempt count handed to retry by the license read and write methods; the constructor
	 * overwrites these defaults.
	 */
	int DATASTORE_RETRY_COUNT = 3;
	/**
	 * Number of Counter entities createSequence makes per sequence, and the exclusive bound for
	 * the random shard index in nextSequence, so it must not exceed the counter list stored in any
	 * existing sequence.
	 */
	int SHAREDED_COUNTERS = 30;
	/**
	 * Recursion depth at which nextSequence stops retrying and throws.
	 */
	int MAX_SEQUENCE_RETRY = 5;

	/**
	 * Sequence key names are LICENSE_PREFIX, licensee, ":" and the property, e.g. licensee abc and
	 * property docs give "L:abc:docs".
	 */
	public final static String LICENSE_PREFIX = "L:";
	public final static String SEQUENCE_PREFIX = "SEQ:";
	public final static String SEQUENCE_RESET_POSTFIX = ":R";

	public final static String LICENSEE = "licensee";
	public final static String EDITION = "edition";
	public final static String TRIAL = "trial";
	public final static String FREE = "free";
	public final static String DEPLOYMENT = "deployment";
	public final static String DEDICATED_DEPLOYMENT = "dedicated";
	public final static String PUBLIC_DEPLOYMENT = "public";
	public final static String CUSTOM_DEPLOYMENT = "custom";

	public LicensingTools(int datastoreRetryCount, int shardedCounters, int maxSequenceRetry) {
		this.DATASTORE_RETRY_COUNT = datastoreRetryCount;
		this.SHAREDED_COUNTERS = shardedCounters;
		this.MAX_SEQUENCE_RETRY = maxSequenceRetry;
	}

	public static Gson entitySerializer = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter()).create();

	/**
	 * This Runnable shadows java.lang.Runnable inside the class, which is why checkApiKey spells
	 * out java.lang.Runnable for its thread.
	 */
	public interface TransactionableWithResult<T> {
		T run(Transaction tx) throws Exception;
	}

	public interface Transactionable {
		void run(Transaction tx) throws Exception;
	}

	public interface Runnable {
		void run() throws Exception;
	}

	public interface RunnableWithResult<T> {
		T run() throws Exception;
	}

	/**
	 * Runs r up to retries times and returns its first result. On ConcurrentModificationException
	 * it waits i seconds before the next attempt, so with 3 retries the waits are 0, 1 and 2
	 * seconds. Any other exception is logged and rethrown wrapped in a new Exception. If every
	 * attempt conflicts, or retries is zero or less, it returns null, the same as r returning
	 * null.
	 */
	public static <T> T retry(RunnableWithResult<T> r, int retries) throws Exception {
		for (int i = 0; i < retries; i++) {
			try {
				return r.run();
			} catch (ConcurrentModificationException e1) {
				logger.log(Level.WARNING, "Operation failed due to optimistic locking on datastore, retry in " + i + " seconds", e1);
				try {
					Thread.currentThread().sleep(i * 1000);
				} catch (InterruptedException e) {
					logger.log(Level.WARNING, "Failed to delay retry", e);
				}
			} catch (Exception e1) {
				logger.log(Level.WARNING, "Operation failed due to internal error, aborting", e1);
				throw new Exception(e1);
			}
		}
		return null;
	}

	/**
	 * Same loop without a result. When all attempts hit ConcurrentModificationException it returns
	 * normally, so the caller cannot tell that the work never succeeded.
	 */
	public static void retry(Runnable r, int retries) throws Exception {
		for (int i = 0; i < retries; i++) {
			try {
				r.run();
				return;
			} catch (ConcurrentModificationException e1) {
				logger.log(Level.WARNING, "Operation failed due to optimistic locking on datastore, retry in " + i + " seconds", e1);
				try {
					Thread.currentThread().sleep(i * 1000);
				} catch (InterruptedException e) {
					logger.log(Level.WARNING, "Failed to delay retry", e);
				}
			} catch (Exception e1) {
				logger.log(Level.WARNING, "Operation failed due to internal error, aborting", e1);
				throw new Exception(e1);
			}
		}
	}

	/**
	 * Reads the License entity whose key name is the licensee. A missing entity prints to stderr
	 * and yields null rather than throwing, so every caller tests for null.
	 */
	public LicenseEntity getLicense(final String licensee) throws Exception {
		return retry(new RunnableWithResult<LicenseEntity>() {
			@Override
			public LicenseEntity run() throws Exception {
				Key key = KeyFactory.createKey("License", licensee);
				try {
					DatastoreService datastore = DatastoreService.getDatastore();
					return new LicenseEntity(datastore.get(key));
				} catch (EntityNotFoundException e) {
					System.err.println(e.getLocalizedMessage());
					e.printStackTrace();
					return null;
				}
			}
		}, DATASTORE_RETRY_COUNT);
	}

	public void put(final AbstractEntity abstractEntity) throws Exception {
		put(null, abstractEntity);
	}

	/**
	 * Skips null and non-dirty entities, so unchanged entities cost no write. The cache hook runs
	 * before the save, and tx may be null when called through the one-argument overload.
	 */
	public void put(final Transaction tx, final AbstractEntity abstractEntity) throws Exception {
		if (abstractEntity == null || !abstractEntity.isDirty())
			return;

		cache(abstractEntity);

		retry(new Runnable() {
			@Override
			public void run() throws Exception {
				abstractEntity.save(DatastoreService.getDatastore(), tx);
			}
		}, DATASTORE_RETRY_COUNT);
	}

	/**
	 * Empty hook that put calls before every save.
	 */
	public void cache(AbstractEntity abstractEntity) {

	}

	/**
	 * Sets the trial flag, the TRIAL edition and an expiry one calendar month from now in
	 * milliseconds, e.g. created on 31 January it expires at the end of February.
	 */
	protected LicenseEntity createTrialLicense(Entity entity) {
		LicenseEntity licenseEntity = new LicenseEntity(entity);
		licenseEntity.setTrial(true);
		licenseEntity.setEdition(TRIAL);
		final GregorianCalendar gregorianCalendar = new GregorianCalendar();
		gregorianCalendar.add(Calendar.MONTH, 1);
		licenseEntity.setExpires(gregorianCalendar.getTime().getTime());
		return licenseEntity;
	}

	/**
	 * Sets the trial flag and an expiry of the current instant; no edition is set.
	 */
	protected LicenseEntity createEnterpriseLicense(Entity entity) {
		LicenseEntity licenseEntity = new LicenseEntity(entity);
		licenseEntity.setTrial(true);
		licenseEntity.setExpires(System.currentTimeMillis());
		return licenseEntity;
	}

	/**
	 * Builds the trial license keyed by the licensee and saves it. put has its own retry, so a
	 * write conflict can be retried at both levels.
	 */
	public LicenseEntity createTrialLicense(final String licensee) throws Exception {
		return retry(new RunnableWithResult<LicenseEntity>() {
			@Override
			public LicenseEntity run() throws Exception {
				LicenseEntity trial = createTrialLicense(new Entity(KeyFactory.createKey("License", licensee)));
				put(trial);
				return trial;
			}
		}, DATASTORE_RETRY_COUNT);
	}

	public LicenseEntity createEnterpriseLicense(final String licensee) throws Exception {
		return retry(new RunnableWithResult<LicenseEntity>() {
			@Override
			public LicenseEntity run() throws Exception {
				LicenseEntity trial = createEnterpriseLicense(new Entity(KeyFactory.createKey("License", licensee)));
				put(trial);
				return trial;
			}
		}, DATASTORE_RETRY_COUNT);
	}

	/**
	 * Changes the given entity in place without saving it; callers must put it. An expiry of 0
	 * makes every expiry check in this class, which all test for expires > 0, treat the license as
	 * never expiring.
	 */
	public LicenseEntity createFreeLicense(LicenseEntity licenseEntity) {
		licenseEntity.setTrial(false);
		licenseEntity.setEdition(FREE);
		licenseEntity.setExpires(0L);
		return licenseEntity;
	}

	/**
	 * A license stored under the domain wins, except when the domain is null or "gmail.com";
	 * otherwise the email itself is the licensee. A failed domain lookup returns null and falls
	 * through to the email.
	 */
	public String getLicensee(String email, String domain) throws Exception {

		// check if we have a domain license
		String licensee = null;
		LicenseEntity domainLicense = null;
		if (domain != null && !domain.equals("gmail.com")) {
			domainLicense = getLicense(domain);
			if (domainLicense != null) {
				logger.log(Level.INFO, "Licensee for account with email=" + email + " is domain=" + domain);
				licensee = domain;
			}
		}
		if (licensee == null) {
			licensee = email;
			logger.log(Level.INFO, "Licensee for account with email=" + email + " is account");
		}
		return licensee;
	}

	/**
	 * deployment must not be null because equals is called on it. For a dedicated deployment, the
	 * first License entity of any key is returned regardless of email or domain; if none exists,
	 * an enterprise license keyed by the domain is created, or null is returned when the domain is
	 * null. Otherwise a domain license is preferred over the user license, a trial keyed by the
	 * email is created if neither exists, and an expired license is converted to free and saved.
	 * The gmail.com exclusion of getLicensee does not apply here.
	 */
	public LicenseEntity getLicense(String email, String domain, String deployment) throws Exception {
		DatastoreService datastore = DatastoreService.getDatastore();

		logger.log(Level.INFO, "Fetching license for user=" + email + ", domain=" + domain + ", deployment=" + deployment);

		if (deployment.equals(DEDICATED_DEPLOYMENT)) {
			Query query = new Query("License");
			Iterable<Entity> iterable = datastore.prepare(query).asIterable();
			if (iterable != null) {
				Iterator<Entity> iterator = iterable.iterator();
				if (iterator.hasNext()) {
					Entity entity = iterator.next();
					return new LicenseEntity(entity);
				}
			}
			// create if dedicated and entity does not exist
			if (domain == null) {
				logger.log(Level.SEVERE, "Dedicated deployment detected, but no domain set on account");
				return null;
			}
			return createEnterpriseLicense(domain);
		} else {
			LicenseEntity userLicense = getLicense(email);
			LicenseEntity domainLicense = null;
			if (domain != null) {
				logger.log(Level.INFO, "Checking license for domain=" + domain);
				domainLicense = getLicense(domain);
				if (domainLicense != null) {
					logger.log(Level.INFO, "Domain license found for domain=" + domain + ", expires=" + new Date(domainLicense.getExpires()));
				}
			}

			LicenseEntity licenseEntity = domainLicense == null ? userLicense : domainLicense;
			if (licenseEntity == null) {
				licenseEntity = createTrialLicense(email);
			}

			// Expiry is compared in milliseconds here; e.g. expires one millisecond in the past
			// becomes a free license with expires 0, while 0 itself never triggers conversion.
			if (licenseEntity.getExpires() > 0 && (licenseEntity.getExpires() < System.currentTimeMillis())) {
				logger.log(Level.INFO, "Trial expired, converting to free plan if available");
				licenseEntity = createFreeLicense(licenseEntity);
				put(licenseEntity);
			}
			return licenseEntity;
		}
	}

	public long getLicenseState(String licensee, String propertyName) throws Exception {
		// Adding 0 through nextSequence returns the current shard sum. A missing sequence is
		// created with value 0, and an existing one has a random shard written back unchanged.
		return nextSequence(KeyFactory.createKey("Sequence", LICENSE_PREFIX + licensee + ":" + propertyName), 2L, 0, 0);
	}

	/**
	 * Decides which license properties getLicenseState(License) reads; every property is counted
	 * unless a subclass says otherwise.
	 */
	protected boolean isLicensePropertyCounter(String property) {
		return true;
	}

	/**
	 * For each counted property, reads its sequence and sums the shards without creating anything;
	 * a missing sequence reports 0. The long sum is cast to int. Any other failure is logged and
	 * rethrown.
	 */
	public LicenseState getLicenseState(final License license) throws Exception {
		String licensee = license.getLicensee();
		try {
			Map<String, Integer> licenseStateMap = new HashMap<String, Integer>();
			Map<String, String> properties = license.getProperties();
			if (properties != null) {
				Iterator<String> iterator = properties.keySet().iterator();
				while (iterator.hasNext()) {
					String property = iterator.next();
					if (isLicensePropertyCounter(property)) {
						try {
							DatastoreService datastore = DatastoreService.getDatastore();
							SequenceEntity seq = new SequenceEntity(datastore.get(KeyFactory.createKey("Sequence", LICENSE_PREFIX + licensee + ":" + property)));
							licenseStateMap.put(property, (int) getSequenceValue(seq));
						} catch (EntityNotFoundException e) {
							licenseStateMap.put(property, 0);
						}
					}
				}
			}
			return new LicenseState(licenseStateMap, license);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to get license state for licensee=" + licensee, e);
			throw e;
		}
	}

	protected void onLicenseStateChanged(String licensee, LicenseState licenseState) {

	}

	protected void onLicenseStatePropertyChanged(String licensee, String property, int value) {

	}

	/**
	 * Replaces the stored value with set by rebuilding the sequence, then notifies the hook with
	 * set.
	 */
	public void setLicenseProperty(final License license, final String propertyName, final int reset, final int set) throws Exception {
		String licensee = license.getLicensee();
		setSequenceValue(KeyFactory.createKey("Sequence", LICENSE_PREFIX + licensee + ":" + propertyName), reset, set);
		onLicenseStatePropertyChanged(license.getLicensee(), propertyName, set);
	}

	public void updateLicenseProperty(String licensee, String propertyName, int add) throws Exception {
		// Uses 2 as the reset frequency, the same value getLicenseState(String, String) passes.
		updateLicenseProperty(licensee, propertyName, 2, add);
	}

	public void updateLicenseProperty(String licensee, String propertyName, int reset, int add) throws Exception {
		// Adds to one shard and notifies the hook with the new total truncated to int. If the
		// sequence does not exist yet, it is created holding add.
		long next = nextSequence(KeyFactory.createKey("Sequence", LICENSE_PREFIX + licensee + ":" + propertyName), reset, add, 0);
		onLicenseStatePropertyChanged(licensee, propertyName, (int) next);
	}

	/**
	 * Errors are only logged, never thrown. The hook is told the value is 0 even when the sequence
	 * was missing or the delete failed.
	 */
	public void resetLicenseProperty(String licensee, String propertyName) {
		try {
			DatastoreService datastore = DatastoreService.getDatastore();
			Entity entity = datastore.get(KeyFactory.createKey("Sequence", LICENSE_PREFIX + licensee + ":" + propertyName));
			resetSequence(new SequenceEntity(entity));
		} catch (EntityNotFoundException e) {
			logger.log(Level.INFO, "License not yet initialized for for licensee=" + licensee + ", property=" + propertyName);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to reset license state for licensee=" + licensee + ", property=" + propertyName, e);
		}
		onLicenseStatePropertyChanged(licensee, propertyName, 0);
	}

	/**
	 * Deletes the counter entities first, only when there are any, and then the sequence entity
	 * itself.
	 */
	public void resetSequence(SequenceEntity sequenceEntity) {
		DatastoreService datastore = DatastoreService.getDatastore();
		List<Key> counters = sequenceEntity.getCounters();
		if (counters != null && counters.size() > 0) {
			datastore.delete(counters);
			logger.log(Level.FINE, "Deleted " + counters.size() + " counters and sequence with name=" + sequenceEntity.getEntity().getKey().getName());
		}
		datastore.delete(sequenceEntity.getEntity().getKey());
		logger.log(Level.FINE, "Remove " + SEQUENCE_PREFIX + sequenceEntity.getEntity().getKey().getName() + " from cache and set reset flag=" + SEQUENCE_PREFIX
				+ sequenceEntity.getEntity().getKey().getName() + SEQUENCE_RESET_POSTFIX);
	}

	/**
	 * When the sequence exists, only its counters are deleted. createSequence then writes a new
	 * sequence under the same key, replacing the old counter list, with value in shard 0.
	 */
	public void setSequenceValue(Key key, long reset, long value) throws Exception {
		DatastoreService datastore = DatastoreService.getDatastore();
		try {
			logger.log(Level.FINE, "Set sequence value to " + value);
			SequenceEntity sequence = new SequenceEntity(datastore.get(key));
			datastore.delete(sequence.getCounters());
			createSequence(key, reset, value);
		} catch (EntityNotFoundException e) {
			createSequence(key, reset, value);
		}
	}

	/**
	 * Batch-reads all counter keys and sums their values. Keys with no entity are simply absent
	 * from the map and add nothing, e.g. shards 3, 0 and 5 with one missing shard give 8.
	 */
	public long getSequenceValue(SequenceEntity sequence) {
		DatastoreService datastore = DatastoreService.getDatastore();
		Map<Key, Entity> entities = datastore.get(sequence.getCounters());
		long nextValue = 0;
		for (Entity counterEntity : entities.values()) {
			long counterValue = new CounterEntity(counterEntity).getValue();
			nextValue += counterValue;
		}
		return nextValue;
	}

	/**
	 * A missing sequence is created with add in shard 0, and add is returned without reading the
	 * shards. Otherwise one random shard is read, increased by add and written back, and the
	 * result is the fresh sum over all shards, which may include other writers' changes made
	 * meanwhile.
	 */
	public long nextSequence(Key key, long reset, long add, int recursiveCount) throws Exception {
		DatastoreService datastore = DatastoreService.getDatastore();
		// With MAX_SEQUENCE_RETRY 5, the calls with depths 0 to 4 may attempt the increment, and
		// the call at depth 5 throws.
		if (recursiveCount == MAX_SEQUENCE_RETRY) {
			throw new Exception("Failed to increase sequence!");
		}
		SequenceEntity sequence = null;
		try {
			sequence = new SequenceEntity(datastore.get(key));
			logger.log(Level.FINE, "Sequence found with key=" + key.getName() + ", frequency=" + reset);
			List<Key> counters = sequence.getCounters();
			int counterPos = generator.nextInt(SHAREDED_COUNTERS);
			Key usedCounter = counters.get(counterPos);
			try {
				CounterEntity counter = new CounterEntity(datastore.get(usedCounter));
				counter.setValue(counter.getValue() + add);
				datastore.put(counter.getEntity());
			} catch (ConcurrentModificationException e) {
				// The 1 second pause before recursing spaces out conflicting writers. An
				// interruption here escapes to the outer InterruptedException handler, which
				// aborts with an exception.
				Thread.currentThread().sleep(1000);
				logger.log(Level.WARNING, "Failed to increase shareded counter, try again", e);
				return nextSequence(key, reset, add, recursiveCount + 1);
			} catch (EntityNotFoundException e) {
				logger.log(Level.WARNING, "Failed to get shareded counter, try again", e);
				Thread.currentThread().sleep(1000);
				return nextSequence(key, reset, add, recursiveCount + 1);
			}
		} catch (InterruptedException e) {
			throw new Exception("Failed to increase sequence!");
		} catch (EntityNotFoundException e) {
			createSequence(key, reset, add);
			return add;
		}

		return getSequenceValue(sequence);
	}

	/**
	 * Shards are created in order, with shard 0 holding add, e.g. add 7 and 30 shards give 7
	 * followed by 29 zeros. Each counter is saved before its key is stored in the list, and the
	 * sequence entity is saved last with the reset frequency and the counter keys.
	 */
	public List<Key> createSequence(Key key, long resetFrequency, long add) throws Exception {
		List<Key> counters = new ArrayList<Key>();
		// one counter for every shard
		for (int i = 0; i < SHAREDED_COUNTERS; i++) {
			CounterEntity counterEntity = new CounterEntity(new Entity("Counter"));
			counterEntity.setValue(i == 0 ? add : 0);
			put(counterEntity);
			counters.add(counterEntity.getEntity().getKey());
		}
		SequenceEntity sequenceEntity = new SequenceEntity(new Entity(key));
		sequenceEntity.setResetFrequency(resetFrequency);
		sequenceEntity.setCounters(counters);
		put(sequenceEntity);
		logger.log(Level.FINE, "New sequence created with key=" + key + ", value=" + add + ", sharded counters=" + counters.size());
		return counters;
	}

	/**
	 * The state-change hook fires before the entity is saved, with a LicenseState built only from
	 * the license.
	 */
	public void licenseChanged(LicenseEntity licenseEntity) throws Exception {
		License license = licenseEntity.toLicense();
		onLicenseStateChanged(license.getLicensee(), new LicenseState(license));
		put(licenseEntity);
	}

	/**
	 * Thrown by checkApiKey when usage has reached the maximum; carries that maximum.
	 */
	public static class LicenseExhaustedException extends Exception {
		long max = 0;

		LicenseExhaustedException(long max) {
			this.max = max;
		}

		public long getMax() {
			return max;
		}
	}

	/**
	 * The text is kept in its own field and not passed to Exception, so getMessage does not return
	 * it; read it with getText.
	 */
	public static class LicenseInvalidException extends Exception {
		String text = "";

		LicenseInvalidException(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * Handle returned by checkApiKey for recording usage against one API key and property.
	 */
	public interface ApikeyCounter {
		public void addToCounterSync(int value);

		public void addToCounterAsync(int value);

		public long getActualValue();
	}

	/**
	 * Checks, in order, that the license exists, that it has not expired, and that current usage
	 * is below the maximum stored in the license property named counter. E.g. a maximum of 100
	 * with usage 100 throws LicenseExhaustedException, while usage 99 returns a counter. Reading
	 * the usage creates the sequence if it is missing. A missing or non-numeric property escapes
	 * as an unchecked exception rather than LicenseInvalidException.
	 */
	public ApikeyCounter checkApiKey(final String apiKey, final String counter) throws LicenseInvalidException, LicenseExhaustedException {
		// check configuration

		LicenseEntity lic;
		try {
			lic = getLicense(apiKey);
		} catch (Exception e3) {
			throw new LicenseInvalidException("failed getting license " + apiKey + "," + counter);
		}
		if (lic == null) {
			throw new LicenseInvalidException("apiKey invalid " + apiKey + "," + counter);
		} else {
			if (lic.getExpires() > 0) {
				// Here expires is treated as seconds and multiplied by 1000 before comparing with
				// the millisecond clock.
				if (lic.getExpires() * 1000 < System.currentTimeMillis())
					throw new LicenseInvalidException("apiKey expired " + apiKey + "," + counter);
			}
		}

		// get current counter state from the datastore
		long st = 0;
		try {
			st = getLicenseState(apiKey, counter);
		} catch (Exception e2) {
			throw new LicenseInvalidException("failed getting state " + apiKey + "," + counter);
		}

		String documents = (String) lic.getProperties().get(counter).toString();
		final long maxUsage = Long.parseLong(documents);
		if (st >= maxUsage)
			throw new LicenseExhaustedException(maxUsage);

		return new ApikeyCounter() {
			public void addToCounterSync(final int value) {
				try {
					updateLicenseProperty(apiKey, counter, value);
				} catch (Exception e) {
					// @TODO this error can't propagated to the caller. this feature has to be
					// optimized
				}
			}

			// Starts a new thread for each call and returns immediately; any failure is swallowed
			// by addToCounterSync.
			public void addToCounterAsync(final int value) {
				new Thread(new java.lang.Runnable() {
					public void run() {
						addToCounterSync(value);
					}
				}).start();
			}

			// Returns the remaining allowance, e.g. maximum 100 and usage 30 give 70. A failed
			// read returns -1.
			public long getActualValue() {
				try {
					return maxUsage - getLicenseState(apiKey, counter);
				} catch (Exception e) {
					return -1;
				}
			}
		};
	}

	/**
	 * Result of apiKeyInfo. valid false with zero counts means the key could not be resolved or
	 * checked, and actual holds usage, not the remaining amount.
	 */
	public static class ApikeyInfo {

		public final long max;
		public final long actual;
		public final boolean valid;
		public final boolean expired;
		public final long expires;

		public ApikeyInfo(long maxval, long actualval, boolean isvalid, boolean isexpired, long expi) {
			max = maxval;
			actual = actualval;
			valid = isvalid;
			expired = isexpired;
			expires = expi;
		}

	}

	/**
	 * Runs the same checks as checkApiKey but reports every outcome as an ApikeyInfo instead of
	 * throwing. An expired key is reported as valid and expired, with its expiry in seconds. A
	 * missing or non-numeric property yields invalid with the expiry. Reaching the maximum is not
	 * flagged; callers compare max with actual themselves.
	 */
	public ApikeyInfo apiKeyInfo(String apiKey, String counter) {
		// check configuration

		LicenseEntity lic;
		try {
			lic = getLicense(apiKey);
		} catch (Exception e3) {
			return new ApikeyInfo(0, 0, false, false, 0);
		}
		if (lic == null) {
			return new ApikeyInfo(0, 0, false, false, 0);
		} else {
			if (lic.getExpires() > 0) {
				if (lic.getExpires() * 1000 < System.currentTimeMillis()) {
					return new ApikeyInfo(0, 0, true, true, lic.getExpires());
				}
			}
		}

		// get current counter state from the datastore
		long st = 0;
		try {
			st = getLicenseState(apiKey, counter);
		} catch (Exception e2) {
			return new ApikeyInfo(0, 0, false, false, lic.getExpires());
		}

		Object olic = lic.getProperties().get(counter);
		if (olic == null) {
			return new ApikeyInfo(0, 0, false, false, lic.getExpires());
		}

		String documents = (String) olic.toString();
		long maxval = 0;
		try {
			maxval = Long.parseLong(documents);
		} catch (Throwable t) {
			return new ApikeyInfo(0, 0, false, false, lic.getExpires());
		}

		return new ApikeyInfo(maxval, st, true, false, lic.getExpires());

	}

}
