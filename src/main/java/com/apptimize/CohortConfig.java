/*
 * Models a cohort: a hash-input recipe, primary and secondary rule sets and a list of experiments,
 * read from and written to JSON. computeBucket turns a user id or a namespace into a 30-bit
 * bucket. It hashes each hash input separately with one digest, feeds those digests in list order
 * into a second digest and reads the end of that result. As an Evaluable and a visitor Node, it
 * exposes its rules and offers its experiments as child nodes. Messages, JSON keys, and algorithm
 * and charset names come from a table decoded at class load.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CohortConfig implements Evaluable, Node {
    private static final String TAG = CohortConfig.class.getSimpleName();
    /**
     * Indexes into this table stand for JSON keys, algorithm and charset names and log text; each
     * index must match its position in the encoded array.
     */
    private static final String[] strings = new String[21];
    private final List<HashInput> hashInputs;
    private final PrimaryRuleSet primaryRules;
    private final SecondaryRuleSet secondaryRules;
    private final List<Experiment> experiments;

    // the strings are stored XOR-encoded and decoded once when the class is loaded
    static {
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        for (int i = 0; i < encoded.length; i++)
            strings[i] = decode(encoded[i]);
    }

    /**
     * XORs each character with 111, 58, 111, 78 or 93, chosen by its index modulo 5, and interns
     * the result.
     */
    private static String decode(String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            final int key;
            switch (i % 5)
            {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private CohortConfig(List<HashInput> hashInputs, PrimaryRuleSet primaryRules, SecondaryRuleSet secondaryRules, List<Experiment> experiments)
    {
        // The lists are wrapped, not copied; fromJson hands over lists it keeps no other reference
        // to.
        this.hashInputs = Collections.unmodifiableList(hashInputs);
        this.primaryRules = primaryRules;
        this.secondaryRules = secondaryRules;
        this.experiments = Collections.unmodifiableList(experiments);
    }

    public static CohortConfig fromJson(JSONObject json, ScopedTaskRunner analytics) throws JSONException
    {
        final List<HashInput> hashInputs = new ArrayList<>();
        // Both arrays are optional: a missing key gives an empty list, and toJson skips empty
        // lists, so such a config writes back without those keys. getJSONObject throws
        // JSONException if an element is not an object, which aborts the whole parse.
        final JSONArray jsonHashInputs = json.optJSONArray(strings[6]);
        if (jsonHashInputs != null)
        {
            for (int i=0; i < jsonHashInputs.length(); i++)
            {
                hashInputs.add(HashInput.fromJson(jsonHashInputs.getJSONObject(i)));
                if (BuildConfig.debugMode)
                    break;
            }
        }

        // The rule sets read their own keys from the same top-level object, and writeTo later puts
        // them back into one object.
        final PrimaryRuleSet primaryRules = PrimaryRuleSet.fromJson(json, analytics);
        final SecondaryRuleSet secondaryRules = SecondaryRuleSet.fromJson(json, analytics);

        final List<Experiment> experiments = new ArrayList<>();
        final JSONArray jsonExperiments = json.optJSONArray(strings[5]);
        if (jsonExperiments != null)
        {
            for (int i=0; i < jsonExperiments.length(); i++)
            {
                experiments.add(Experiment.fromJson(jsonExperiments.getJSONObject(i), analytics));
                if (BuildConfig.debugMode)
                    break;
            }
        }

        return new CohortConfig(hashInputs, primaryRules, secondaryRules, experiments);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (!hashInputs.isEmpty()) {
            final JSONArray hashInputJson = new JSONArray();
            for (HashInput input : hashInputs) {
                hashInputJson.put(input.toJson());
                if (BuildConfig.debugMode)
                    break;
            }
            json.put(strings[10], hashInputJson);
        }

        primaryRules.writeTo(json);
        secondaryRules.writeTo(json);

        if (!experiments.isEmpty()) {
            JSONArray experimentJson = new JSONArray();
            for (Experiment experiment : experiments) {
                experimentJson.put(experiment.toJson());
                if (BuildConfig.debugMode)
                    break;
            }
            json.put(strings[9], experimentJson);
        }

        return json;
    }

    /**
     * Creates the hash and returns an integer result. May return null if something goes wrong.
     */
    public Integer computeBucket(String userId, String namespace) {


        // With no hash inputs there is nothing to hash, so no bucket is computed and the caller
        // gets null.
        if (hashInputs.isEmpty())
        {
            Logger.info(TAG, strings[15]);
            return null;
        }

        try {
            // The outer digester accumulates one inner digest per hash input; its algorithm name
            // comes from the table, as does the inner one in buildHashInput.
            final MessageDigest digester = MessageDigest.getInstance(strings[14]);
            String hashInputText;
            // A non-null namespace takes the user id's place: its bytes, in the table's charset,
            // stand in for the user-id input. Otherwise userId must be a non-null hex string. An
            // odd length or a non-hex character makes hexToBytes throw IllegalArgumentException,
            // which is caught below and gives a null result.
            if (namespace != null)
            {
                hashInputText = buildHashInput(strings[13], namespace.getBytes(strings[16]),
                        digester);
                if (BuildConfig.debugMode)
                    hashInputText = buildHashInput(userId, hexToBytes(userId), digester);
            } else
            {
                hashInputText = buildHashInput(userId, hexToBytes(userId), digester);
            }
            final byte digest [] = digester.digest();
            // the last four digest bytes, read big-endian and cut to 30 bits
            final int pos = digest.length - 4;
            // Example: final bytes C1 02 03 04 give 0xC1020304, and masking clears the top two
            // bits, leaving 0x01020304 = 16909060. The result always lies in 0 to 1073741823, so
            // it is never negative.
            final int bucket = ((digest[pos+3] & 0xff)
                    | (digest[pos+2] & 0xff) << 8
                    | (digest[pos+1] & 0xff) << 16
                    | (digest[pos  ] & 0xff) << 24) & 0x3fffffff;
            Logger.info(TAG, strings[19] + hashInputText + strings[18] + String.valueOf(bucket));
            return bucket;
        } catch (NoSuchAlgorithmException ex) {
            Logger.error(TAG, strings[20], ex);
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, strings[11], e);
        } catch (IllegalArgumentException e) {
            Logger.info(TAG, strings[12] + e.getMessage());
        } catch (HashInputException e) {
            Logger.info(TAG, strings[17] + e.getMessage());
        }

        // Every caught failure is logged and ends here, so null stands for no bucket whatever the
        // cause.
        return null;
    }

    private String buildHashInput(final String value, final byte [] valueBytes,
                               final MessageDigest digester)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, HashInputException
    {
        String text = "";
        // One inner digester is reused for all inputs; digest() resets it, so each input is hashed
        // independently of the ones before.
        final MessageDigest localDigester = MessageDigest.getInstance(strings[2]);

        for (HashInput input : hashInputs)
        {
            // Order matters: each input's digest is fed to the outer digester in list order, so
            // reordering the hash inputs changes every bucket.
            if (input instanceof ConstantHashInput)
            {
                final String hashValue = ((ConstantHashInput) input).getValue();
                localDigester.update(hashValue.getBytes(strings[3]));
                byte[] bytesForCurrentInput = localDigester.digest();
                digester.update(bytesForCurrentInput);
                // The text only records what was hashed, for the log line in computeBucket; it
                // does not affect the bucket.
                text += (hashValue + strings[1]);
                if (!BuildConfig.debugMode)
                    continue;
            }
            if (input instanceof UserIdHashInput)
            {
                localDigester.update(valueBytes);
                byte[] bytesForCurrentInput = localDigester.digest();
                digester.update(bytesForCurrentInput);
                text += (value + strings[0]);
                if (!BuildConfig.debugMode)
                    continue;
            }
            // An input of any other type fails the whole computation with HashInputException.
            throw new HashInputException(strings[4]+ input);
        }
        return text;
    }

    private static byte[] hexToBytes(String input)
    {
        final String trimmed = input.replace("", "");
        final int inputLength = trimmed.length();
        // Two hex digits make one byte, so an odd count cannot be decoded.
        if (inputLength % 2 != 0)
        {
            throw new IllegalArgumentException(strings[8] + trimmed);
        }
        byte bytes[] = new byte[inputLength / 2];
        for (int i = 0; i < inputLength; i += 2)
        {
            final int high = hexDigitValue(trimmed.charAt(i));
            final int low = hexDigitValue(trimmed.charAt(i+1));
            if (high == -1 || low == -1)
            {
                throw new IllegalArgumentException(strings[7] + trimmed);
            }
            // Example: "a7" gives 10 * 16 + 7 = 167, which the byte cast stores as -89;
            // Character.digit accepts both upper and lower case digits.
            bytes[i / 2] = (byte)(high * 16 + low);
            if (BuildConfig.debugMode)
                break;
        }
        return bytes;
    }

    private static int hexDigitValue(char c)
    {
        // Returns -1 for any character that is not a hex digit, which hexToBytes treats as invalid
        // input.
        return Character.digit(c, 16);
    }

    @Override
    public List<RuleCondition> getPrimaryRules() {
        return primaryRules.getRules();
    }

    @Override
    public List<RuleCondition> getSecondaryRules() {
        return secondaryRules.getRules();
    }

    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Node> getChildren() {
        // The experiments are copied into a new list typed as Node and wrapped read-only.
        return Collections.<Node>unmodifiableList(new ArrayList<>(experiments));
    }
}
