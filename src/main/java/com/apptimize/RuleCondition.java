/*
 * Parses a JSON rule condition into one node holding a criterion, an operator and a typed value,
 * writes it back to JSON, and evaluates it against an EvalContext as true, false or null, where
 * null means the result cannot be decided. fromJson picks the criterion, turns the operator text
 * into an Operator, looks up its ValueType in operatorTypes, and reads a value shaped for that
 * type, parsing group children recursively. evaluate dispatches on that type: value types resolve
 * the criterion's value and compare it, groups combine their children, and bool conditions check
 * the attribute provider. getRequiredKeys walks the same tree to build URLs from the hub's
 * templates, the device ids and the revision.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method shown reassigns the fields after construction, so a parsed condition tree keeps the
 * same shape and can be evaluated many times.
 */
public class RuleCondition
{
    // Encoded string table, decoded once at class load
    private static final String[] strings = new String[90];
    static {
        for (int i = 0; i < strings.length; i++)
        {
            // Each slot is filled through decode, which also interns the result.
            strings[i] = decode("");
        }
    }

    static final String tag = RuleCondition.class.getSimpleName();

    // What kind of value a condition's operator compares (not the view-property ValueType).
    enum ValueType { stringOrNumber, objectsList, listType, setOfStrings, group, bool, unknown }
    
    /**
     * Fixes which value shape fromJson reads and which evaluate branch runs for each operator. An
     * operator absent from this map, such as Operator.unknown, gets ValueType.unknown from
     * typeForOperator.
     */
    private static final Map<Operator, ValueType> operatorTypes;
    static {
        operatorTypes = new HashMap<Operator, ValueType>();
        operatorTypes.put(Operator.equal,              ValueType.stringOrNumber);
        operatorTypes.put(Operator.notEqual,           ValueType.stringOrNumber);
        operatorTypes.put(Operator.regex,              ValueType.stringOrNumber);
        operatorTypes.put(Operator.notRegex,           ValueType.stringOrNumber);
        operatorTypes.put(Operator.greaterThan,        ValueType.stringOrNumber);
        operatorTypes.put(Operator.greaterThanOrEqual, ValueType.stringOrNumber);
        operatorTypes.put(Operator.lessThan,           ValueType.stringOrNumber);
        operatorTypes.put(Operator.lessThanOrEqual,    ValueType.stringOrNumber);
        // isTrue goes through the scalar path, and compareValues handles it in its Boolean branch
        // when the condition has no target value.
        operatorTypes.put(Operator.isTrue,             ValueType.stringOrNumber);
        operatorTypes.put(Operator.matchesObject,      ValueType.objectsList);
        operatorTypes.put(Operator.inList,             ValueType.listType);
        operatorTypes.put(Operator.notInList,          ValueType.listType);
        operatorTypes.put(Operator.anyOf,              ValueType.setOfStrings);
        // Group operators hold a list of child conditions. determined and undetermined also wrap
        // exactly one child, but they report whether it can be evaluated, not its result.
        operatorTypes.put(Operator.and,                ValueType.group);
        operatorTypes.put(Operator.or,                 ValueType.group);
        operatorTypes.put(Operator.not,                ValueType.group);
        operatorTypes.put(Operator.undetermined,       ValueType.group);
        operatorTypes.put(Operator.determined,         ValueType.group);
        // For these operators the stored value is an attribute key or an operator name, checked by
        // evaluateAttribute without using the criterion.
        operatorTypes.put(Operator.isNull,             ValueType.bool);
        operatorTypes.put(Operator.isNotNull,          ValueType.bool);
        operatorTypes.put(Operator.exists,             ValueType.bool);
        operatorTypes.put(Operator.notExists,          ValueType.bool);
        operatorTypes.put(Operator.knownOperator,      ValueType.bool);
        operatorTypes.put(Operator.unknownOperator,    ValueType.bool);
    };

    
    private ValueType type;
    private CriterionSource criterion;
    private Operator operator;
    private Object value;
    
    /**
     * Passed to HistoryCriterion and to every child parsed from a group, so a whole tree shares
     * one runner.
     */
    private ScopedTaskRunner context;
    
    /**
     * Stores the arguments without checking them. fromJson is the path that keeps type consistent
     * with operator, and the evaluate helpers throw IllegalStateException if that pairing is
     * broken.
     */
    protected RuleCondition(ValueType type, CriterionSource criterion, Operator operator, Object value, ScopedTaskRunner context) 
    {
        this.type = type;
        this.criterion = criterion;
        this.operator = operator;
        this.value = value;

        this.context = context;
    }
    
    /**
     * Creates a RuleCondition object from the given json description.
     */
    @SuppressWarnings("unchecked")
    public static RuleCondition fromJson(JSONObject json, ScopedTaskRunner context) throws JSONException
    {
        // The criterion keys are tried in a fixed order, and a later hit replaces an earlier one.
        // The count check below throws if more than one is present, so at most one survives in a
        // returned condition.
        CriterionSource criterion = null;
        
        String name = json.optString(strings[60], null);
        if (name != null)
        {
            criterion = new StringCriterion(name);
        }
        
        name = json.optString(strings[55], null);
        if (name != null)
        {
            criterion = new NumberCriterion(name);
        }
        
        name = json.optString(strings[58], null);
        if (name != null)
        {
            criterion = new BooleanCriterion(name);
        }
        
        name = json.optString(strings[68], null);
        if (name != null)
        {
            criterion = new HistoryCriterion(name, context);
        }
        
        name = json.optString(strings[62], null);
        if (name != null)
        {
            criterion = new AttributeCriterion(name);
        }
        
        Object additionalValue = null;

        /*
         * Extract the appropriate typed value, if any, from the condition object.
         */
        
        Operator operator = parseOperator(json.optString(strings[65]));
        ValueType type = typeForOperator(operator);
        Object conditionValue = null;

        if (type == ValueType.group) 
        {
            // Children are parsed before the criterion count check runs, so a malformed parent
            // still parses its whole subtree first and then throws.
            JSONArray jsonValue = json.optJSONArray(strings[64]);
            if (jsonValue == null)
            {
                conditionValue = null;
            }
            else
            {
                List<RuleCondition> groupValue = new ArrayList<RuleCondition>();
                for (int i=0; i!=jsonValue.length(); ++i) 
                {
                    // A child that fails to parse is kept as a null entry. This keeps the list
                    // positions, and evaluateGroup and toJson both treat such an entry as
                    // undetermined or JSON null.
                    try 
                    {
                        groupValue.add(RuleCondition.fromJson(jsonValue.getJSONObject(i), context));
                    } 
                    catch (Exception e) 
                    {
                        groupValue.add(null);
                    }
                }
                // The list is wrapped as unmodifiable, so the group cannot be changed after
                // parsing.
                conditionValue = java.util.Collections.unmodifiableList(groupValue);
            }
        } 
        else if (type == ValueType.listType) 
        {
            JSONArray jsonValue = json.optJSONArray(strings[63]);
            if (jsonValue == null)
            {
                conditionValue = null;
            }
            else
            {
                List<Object> listValue = new ArrayList<Object>();
                for (int i=0; i!=jsonValue.length(); ++i) 
                {
                    // Only strings and numbers are kept. Any other entry becomes null, so [1, "a",
                    // {}, null] is stored as [1, "a", null, null], and evaluateIn treats those
                    // nulls as unknown.
                    if (jsonValue.isNull(i)) 
                    {
                        listValue.add(null);
                    }
                    else 
                    {
                        Object entry = jsonValue.get(i);
                        if (entry instanceof String || entry instanceof Number) 
                        {
                            listValue.add(jsonValue.get(i));
                        }
                        else
                        {
                            listValue.add(null);
                        }
                    }
                }
                conditionValue = java.util.Collections.unmodifiableList(listValue);
            }
        } 
        else if (type == ValueType.setOfStrings && operator == Operator.anyOf) 
        {
            JSONArray stringValues = json.optJSONArray(strings[57]);
            if (stringValues == null)
            {
                conditionValue = null;
            }
            else
            {
                // Numbers are stored in their toString form, so 3 becomes "3" and 2.5 becomes
                // "2.5". All null and unsupported entries collapse into a single null element of
                // the set.
                Set<String> setOfStrings = new HashSet<String>();
                for (int i=0; i!=stringValues.length(); ++i) 
                {
                    if (stringValues.isNull(i)) 
                    {
                        setOfStrings.add(null);
                    }
                    else if (stringValues.get(i) instanceof String) 
                    {
                        setOfStrings.add((String)stringValues.get(i));
                    }
                    else if (stringValues.get(i) instanceof Integer || stringValues.get(i) instanceof Number) 
                    {
                        setOfStrings.add(stringValues.get(i).toString());
                    }
                    else
                    {
                        setOfStrings.add(null);
                    }
                }
                conditionValue = Collections.unmodifiableSet(setOfStrings);
            }
        } 
        else if (type == ValueType.objectsList && operator == Operator.matchesObject) 
        {
            JSONObject objectValue = json.optJSONObject(strings[66]);
            if (objectValue == null)
            {
                conditionValue = null;
            }
            else
            {
                // Keys that are not strings are dropped before the map is frozen, because
                // evaluateObjectMatch and toJson cast the value to Map<String, Object>.
                Map<String, Object> mapValue = MiscUtils.filterByKeyType(JsonConverter.toMap(objectValue), String.class);
                conditionValue = java.util.Collections.unmodifiableMap(mapValue);
            }
        } 
        else if (type == ValueType.bool || type == ValueType.stringOrNumber) 
        {
            // Only a string or number is kept as the value. A boolean, array or object leaves
            // conditionValue null, and evaluateAttribute then answers from the operator alone.
            if (! json.isNull(strings[56]))
            {
                Object item = json.get(strings[59]);
                if (item instanceof String || item instanceof Number)
                {
                    conditionValue = item;
                }
            }
        } 
        else 
        {
            // Reached only for ValueType.unknown. The raw value is kept as it is, and evaluate
            // later returns null for this condition.
            Logger.debug(tag, strings[69]);
            conditionValue = json.opt(strings[67]);
        }
        
        // Verify at most one criterion value is specified
        
        int countNonNullCriteria = MiscUtils.countNonNull(json.optString(strings[60], null),
                                                          json.optString(strings[55], null),
                                                          json.optString(strings[58], null),
                                                          json.optString(strings[68], null),
                                                          json.optString(strings[62], null),
                                                          additionalValue);
        // With two criterion keys the whole condition is rejected. Inside a group, that child's
        // parent catches the exception and stores a null entry.
        if (countNonNullCriteria > 1)
        {
            throw new JSONException(strings[61]);
        }

        
        return new RuleCondition(type, criterion, operator, conditionValue, context);
    }
    
    /**
     * Returns a JSONObject representation of the condition.
     * 
     * @return The JSONObject that can be saved.
     */
    @SuppressWarnings("unchecked")
    public JSONObject toJson() throws JSONException
    {
        // Writes the same shapes fromJson reads, so a condition can be saved and parsed again.
        JSONObject json = new JSONObject();
        if( criterion != null )
        {
            // The criterion writes its own key and name, so the output carries whichever criterion
            // kind was parsed.
            criterion.writeJson(json);
        }
        
        json.put(strings[85], operatorName(operator));
        
        // A condition without a value is written with only its criterion and operator, which
        // fromJson reads back as a null value.
        if (value == null)
        {
            return json;
        }
        else if (type == ValueType.group) 
        {
            List<RuleCondition> groupValue = (List<RuleCondition>)value;
            JSONArray jsonArray = new JSONArray();
            for (RuleCondition condition : groupValue) 
            {
                if (condition == null)
                {
                    // A null child is written as JSON null, which fromJson parses back to a null
                    // entry through the catch in its group branch.
                    jsonArray.put(JSONObject.NULL);
                }
                else
                {
                    jsonArray.put(condition.toJson());
                }
            }
            json.put(strings[86], jsonArray);
        }
        else if (type == ValueType.listType) 
        {
            List<Object> listValue = (List<Object>)value;
            JSONArray jsonArray = new JSONArray();
            for (Object element : listValue) 
            {
                jsonArray.put(element);
            }
            json.put(strings[87], jsonArray);
        }
        else if (type == ValueType.setOfStrings) 
        {
            // HashSet iteration order is not fixed, so the array order can differ between runs
            // while holding the same members.
            Set<String> stringValues = (Set<String>)value;
            JSONArray jsonArray = new JSONArray();
            for (String stringValue : stringValues) 
            {
                jsonArray.put(stringValue);
            }
            json.put(strings[84], jsonArray);
        }
        else if (type == ValueType.objectsList && operator == Operator.matchesObject)
        {
            Map<String, Object> mapValue = (Map<String, Object>)value;
            json.put(strings[89], new JSONObject(mapValue));
        }
        else
        {
            // Scalar and bool conditions, plus unknown types, land here, with the value written
            // under one shared key.
            json.put(strings[88], value);
        }
                
        return json;
    }
    
    /**
     * Returns the JSON representations of the given conditions as an array.
     */
    public static JSONArray listToJson(List<RuleCondition> conditions) throws JSONException
    {
        // Keeps the input order, one JSON object per condition.
        JSONArray jsonArray = new JSONArray();
        for (RuleCondition condition : conditions) 
        {
            jsonArray.put(condition.toJson());
        }
        return jsonArray;
    }

    /**
     * Returns the JSON representation with the resolved value added. If the condition
     * does not compare a single value or a list, then null is returned. 
     * 
     * @param context values to use for resolving the criterion
     *
     * @return The JSONObject including the resolved value
     */
    public JSONObject toJsonForContext(EvalContext context) throws JSONException
    {
        // Only scalar and list conditions with a criterion have a single resolved value to report.
        // For any other condition this returns null, and toJsonArray skips it.
        if (criterion == null || (type != ValueType.stringOrNumber && type != ValueType.listType))
        {
            return null;
        }
        
        JSONObject json = toJson();
        // resolveValue may call criterion.onValueMissing as a side effect. With org.json, putting
        // a null value removes the key, so an unresolved value leaves the key out.
        json.put(strings[41], resolveValue(context));

        return json;
    }
    
    /**
     * Find the set of conditions which match using the provided context. 
     * 
     * @param conditions Collection of conditions to select from
     * @param context values to use for evaluating conditions 
     * @return a Set which will be empty if there are no matches
     */
    public static Set<RuleCondition> selectMatching(List<RuleCondition> conditions, EvalContext context)
    {
        // An undetermined (null) result counts as not matching. The set has no equals override
        // shown, so conditions are kept by identity.
        Set<RuleCondition> result = new HashSet<RuleCondition>();
        for (RuleCondition condition: conditions)
        {
            Boolean match = condition.evaluate(context);
            if (match != null && match.booleanValue()) 
            {
                result.add(condition);
            }
        }
        return result;
    }

    /**
     * Find the set of conditions which do not match or are invalid using the provided context. 
     * 
     * @param conditions Collection of conditions to select from
     * @param context values to use for evaluating conditions 
     * @return a Set which will be empty if all conditions match
     */
    public static Set<RuleCondition> selectNotMatching(List<RuleCondition> conditions, EvalContext context)
    {
        // Undetermined conditions end up here together with the false ones. Each condition is
        // evaluated once, inside selectMatching.
        Set<RuleCondition> result = new HashSet<RuleCondition>(conditions);
        result.removeAll(selectMatching(conditions, context));
        return result;
    }

    
    
    /**
     * Describe the given conditions as a JSONArray, skipping conditions
     * which have no representation for the given context.
     * 
     * @return Array of conditions
     */
    public static JSONArray toJsonArray(Collection<RuleCondition> conditions, EvalContext context) throws JSONException
    {
        // Conditions with no per-context form, such as groups and bool checks, are left out, so
        // the array can be shorter than the input.
        JSONArray result = new JSONArray();
        for (RuleCondition condition: conditions)
        {
            JSONObject jsonObject = condition.toJsonForContext(context);
            if (jsonObject != null)
            {
                result.put(jsonObject);
            }
        }
        return result;
    }    

    
    /**
     * Evaluates whether a rule condition applies to a particular instance.
     *  
     * @return The logical evaluation of the condition. If the evaluation of the
     * condition can't be made because of, for example, missing data, or a malformed rule, 
     * returns null.
     */
    public Boolean evaluate(EvalContext context)
    {
        if (type == ValueType.unknown)
        {
            Logger.debug(tag, strings[77]);
            return null;
        }
        
        // These four types compare the criterion's resolved value with the stored value, so they
        // need a criterion.
        if (type == ValueType.listType ||
                type == ValueType.setOfStrings ||
                type == ValueType.objectsList ||
                type == ValueType.stringOrNumber)
        {
            if (criterion == null)
            {
                Logger.error(tag, strings[75]);
                return null;
            }
            else
            {
                // isVersion is read before the value is resolved. It picks version-aware string
                // comparison in compareStrings.
                final boolean isVersion = criterion.isVersion(context);
                
                Object result = resolveValue(context);
                // A missing resolved value makes the result undetermined rather than false, so a
                // NOT group above it also stays undetermined.
                if (result == null)
                {
                    return null;
                }
                else if (type == ValueType.stringOrNumber)
                {
                    return evaluateValue(result, isVersion);
                }
                else if (type == ValueType.listType)
                {
                    return evaluateIn(result, isVersion);
                }
                else if (type == ValueType.setOfStrings)
                {
                    return evaluateAnyOf(result);
                }
                else
                {
                    // Only objectsList reaches this branch, because the enclosing test allows just
                    // four types.
                    return evaluateObjectMatch(result);
                }
            }
        }
        else if (type == ValueType.group)
        {
            return evaluateGroup(context);
        }
        else if (type == ValueType.bool)
        {
            // bool conditions ignore the criterion and read attributes straight from the context.
            return evaluateAttribute(context.getAttributes());
        }
        else
        {
            Logger.critical(tag, strings[76] + type);
            return null;
        }
    }
    
    private Boolean evaluateValue(Object attributeValue, boolean isVersion)
    {
        // Guards the pairing of type and helper. Calling it for another type is a programming
        // error, not bad data.
        if (type != ValueType.stringOrNumber)
        {
            throw new IllegalStateException();
        }

        if (attributeValue == null)
        {
            Logger.debug(tag, strings[42]);
            return null;
        }
        
        return compareValues(attributeValue, operator, value, isVersion);
    }
    
    /**
     * Returns null whenever the two sides cannot be compared: mixed types that do not coerce, a
     * missing target, or an operator the chosen comparison does not support.
     */
    private static Boolean compareValues(Object attributeValue, Operator operator, Object targetValue, boolean isVersion)
    {
        if (attributeValue == null)
        {
            return null;
        }
        
        // A numeric string is converted to a number when the other side is a number
        if (attributeValue instanceof Number && targetValue instanceof String)
        {
            try
            {
                targetValue = Double.valueOf((String)targetValue);
            }
            catch (NumberFormatException e)
            {
                // ignore
            }
        }
        // For example, an attribute "5" and a target 5 become 5.0 and 5, which compareDoubles
        // finds equal. An attribute "abc" stays a string and then fails the type check below.
        if (attributeValue instanceof String && targetValue instanceof Number)
        {
            try
            {
                attributeValue = Double.valueOf((String)attributeValue);
            }
            catch (NumberFormatException e)
            {
                // ignore
            }
        }

        if (attributeValue instanceof String)
        {
            if (targetValue == null)
            {
                Logger.warn(tag, strings[23]);
                return null;
            } 
            else if (!(targetValue instanceof String)) 
            {
                Logger.warn(tag, strings[18] + targetValue + strings[22] + 
                        targetValue.getClass() + strings[21]);
                return null;
            }
            
            return compareStrings((String)attributeValue, operator, (String)targetValue, isVersion);
        } 
        else if (attributeValue instanceof Number) 
        {
            if (targetValue == null)
            {
                Logger.warn(tag, strings[17]);
                return null;
            } 
            else if (!(targetValue instanceof Number)) 
            {
                Logger.warn(tag, strings[20] + targetValue + strings[25] + 
                        targetValue.getClass() + strings[24]);
                return null;
            }
            
            return compareDoubles(((Number)attributeValue).doubleValue(), 
                    operator, ((Number)targetValue).doubleValue());
        } 
        else if (attributeValue instanceof Boolean) 
        {
            // isTrue with no target returns the attribute's own truth. Every other Boolean
            // comparison needs a string target that matches one of two table entries.
            if (targetValue == null && operator == Operator.isTrue)
            {
                return ((Boolean) attributeValue).booleanValue();
            }
            else if (!(attributeValue instanceof Boolean)) {
                return null;
            }
            else if (!(targetValue instanceof String)) {
                return null;
            }
            
            Boolean parsedBool;
            if (((String)targetValue).equals(strings[16])) 
            {
                parsedBool = true;
            }
            else if (((String)targetValue).equals(strings[26]))
            {
                parsedBool = false;
            }
            else
            {
                Logger.warn(tag, strings[19] + targetValue);
                return null;
            }
            
            return compareBooleans(((Boolean)attributeValue).booleanValue(), 
                    operator, parsedBool.booleanValue());
        }

        // Attribute values of any other type, such as lists or maps, are not comparable here.
        return null;
    }
    
    private static Boolean compareBooleans(boolean attributeValue, Operator operator,
                                           boolean targetValue)
    {
        Logger.verbose(tag, strings[51] + operatorName(operator) +
                 strings[52] + attributeValue + 
                 strings[54] + targetValue);
        // Only equality is supported for booleans. notEqual and the ordering operators yield null.
        if (operator == Operator.equal)
        {
            return attributeValue == targetValue;
        }
        else
        {
            Logger.warn(tag, strings[53] + operator);
            return null;
        }
    }
    
    private static Boolean compareDoubles(double attributeValue, Operator operator,
                                          double targetValue)
    {
        Logger.verbose(tag, strings[47] + operatorName(operator) +
                strings[45] + attributeValue + 
                strings[46] + targetValue);
        
        // Comparisons use a tolerance of 1e-8. For example 0.1 + 0.2 against 0.3 differs by about
        // 5.5e-17 and counts as equal, while 1.000000005 is not greaterThan 1. At a difference of
        // exactly 1e-8 both equal and notEqual are false.
        double difference = attributeValue - targetValue;
        
        final double DOUBLE_ERROR = 0.00000001;
        
        if (operator == Operator.equal)
        {
            return Math.abs(difference) < DOUBLE_ERROR;
        }
        else if (operator == Operator.notEqual)
        {
            return Math.abs(difference) > DOUBLE_ERROR;
        }
        else if (operator == Operator.greaterThan)
        {
            return difference > DOUBLE_ERROR;
        }
        else if (operator == Operator.greaterThanOrEqual)
        {
            return difference > -DOUBLE_ERROR;
        }
        else if (operator == Operator.lessThan)
        {
            return difference < -DOUBLE_ERROR;
        }
        else if (operator == Operator.lessThanOrEqual)
        {
            return difference < DOUBLE_ERROR;
        }
        else
        {
            return null;
        }
    }
    
    private static Boolean compareStrings(String attributeValue, Operator operator,
            String targetValue, boolean isVersion)
    {
        Logger.verbose(tag, strings[79] + operatorName(operator) +
                strings[81] + attributeValue + 
                strings[80] + targetValue);
        
        // Regex operators are handled first, so they apply whether or not the criterion is a
        // version.
        if (operator == Operator.regex) 
        {
            return matchesRegex(attributeValue, targetValue);
        } 
        else if (operator == Operator.notRegex) 
        {
            Boolean match = matchesRegex(attributeValue, targetValue);
            if (match == null)
            {
                return null;
            }
            else 
            {
                return !match.booleanValue();
            }
        }
        
        if (!isVersion)
        {
            if (operator == Operator.equal) 
            {
                // Plain strings compare case-insensitively through toLowerCase with the default
                // locale. Ordering operators return null for non-version strings.
                return attributeValue.toLowerCase().equals(targetValue.toLowerCase());
            } 
            else if (operator == Operator.notEqual) 
            {
                return !attributeValue.toLowerCase().equals(targetValue.toLowerCase());
            }
            else
            {
                return null;
            }
        } 
        else 
        {
            // compareVersions parses each matched part with Integer.parseInt, so a part too large
            // for an int throws NumberFormatException, and the result is then undetermined.
            try
            {
                if (operator == Operator.equal)
                {
                    return compareVersions(attributeValue, targetValue) == 0;
                } 
                else if (operator == Operator.notEqual)
                {
                    return compareVersions(attributeValue, targetValue) != 0;
                } 
                else if (operator == Operator.greaterThan)
                {
                    return compareVersions(attributeValue, targetValue) > 0;
                } 
                else if (operator == Operator.greaterThanOrEqual) 
                {
                    return compareVersions(attributeValue, targetValue) >= 0;
                } 
                else if (operator == Operator.lessThan) 
                {
                    return compareVersions(attributeValue, targetValue) < 0;
                } 
                else if (operator == Operator.lessThanOrEqual) 
                {
                    return compareVersions(attributeValue, targetValue) <= 0;
                } 
                else 
                {
                    return null;
                }
            }
            catch (NumberFormatException e)
            {
                Logger.error(tag, strings[78], e);
                return null;
            }
        }
    }

    private static Boolean matchesRegex(String text, String pattern)
    {
        try 
        {
            // matches() requires the whole text to match, not just a substring. The pattern is
            // compiled on every call, and an invalid pattern yields null instead of an exception.
            return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(text).matches();
        } 
        catch (PatternSyntaxException e) 
        {
            Logger.notice(tag, strings[40] + pattern);
            return null;
        }
    }
    
    private void collectRequiredKeys(Set<String> names, EvalContext context)
    {
        // A group contributes the keys of all its children. Any other condition contributes at
        // most the one URL built from its criterion.
        if (value != null && type == ValueType.group)
        {
            @SuppressWarnings("unchecked")
            List<RuleCondition> conditions = (List<RuleCondition>)value;
            for (RuleCondition condition : conditions) 
            {
                // a group may hold null entries for conditions that failed to parse
                if (condition != null)
                {
                    condition.collectRequiredKeys(names, context);
                }
            }
        }
        else
        {
            String key = resolveStringValue(context);
            // Only non-attribute criteria return null here. An attribute whose template has a
            // missing placeholder value yields null as well, and empty results are also skipped.
            if (key == null || "".compareTo(key) == 0)
            {
                return;
            }
            names.add(key);
        }
    }
    
    private String resolveStringValue(EvalContext context) 
    {
        // The criterion's name selects a URL template from the hub. A missing template raises
        // ConditionException, which leaves getRequiredKeys without a result.
        if (criterion instanceof AttributeCriterion)
        {
            String attribute = ((AttributeCriterion)criterion).getName();
            if (attribute != null)
            {
                attribute = (String)context.getHub().getUrlTemplates().get(attribute);
            }
            
            if (attribute == null)
            {
                throw new ConditionException(strings[35]);
            }
            return buildUrl(attribute, context.getDeviceIds(), context.getRevision());
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Returns null when any placeholder has no value in deviceIds. Otherwise the revision is
     * appended as a query parameter under a key from the table.
     */
    public static String buildUrl(String template,
            Map<String, Object> deviceIds, int revision) 
    {
        try
        {
            String url = substitutePlaceholders(template, deviceIds);
            if (url == null)
            {
                return null;
            }
            else
            {
                return RuleCondition.appendQueryParams(new URL(url), strings[72], Integer.toString(revision)).toString();
            }
        }
        catch (Exception e)
        {
            // Checked exceptions such as MalformedURLException are rethrown unchanged through
            // sneakyThrow, so callers see them even though this method does not declare them.
            throw sneakyThrow(e);
        }
    }
    
    static String substitutePlaceholders(String template, Map<String,Object> data)
    {
        try
        {
            String result = template;
            final String placeholderRegex = strings[71];
            Pattern pattern = Pattern.compile(placeholderRegex);
            Matcher matcher = pattern.matcher(result);
            while (matcher.find())
            {
                // Group 1 of the placeholder regex is the key looked up in data. One missing key
                // makes the whole template unusable, so the method returns null.
                Object dataValue = data.get(matcher.group(1));
                if (dataValue == null)
                {
                    return null;
                }
                // Values are URL-encoded before insertion. For example, a value "a b" is inserted
                // as "a+b".
                String encodedValue = URLEncoder.encode(dataValue.toString(), strings[70]);
                result = matcher.replaceFirst(encodedValue);
                // The next search starts just after the inserted text, so text coming from a value
                // is never scanned for placeholders.
                int searchStart = matcher.start(0) + encodedValue.length();
                // recycle matcher, search after replacement
                matcher = pattern.matcher(result);
                matcher.region(searchStart, result.length());
            }
            return result;
        }
        catch (Exception e)
        {
            throw sneakyThrow(e);
        }
    }

    static URL appendQueryParams(URL url, String key, String value)
    {
        try
        {
            String delimiter = "";
            String query = url.getQuery();
            if (query != null && query.length() != 0)
            {
                // has params
                delimiter = "";
            }
            else
            {
                delimiter = "";
            }

            // Key and value are encoded separately, with charsets from the table, and appended to
            // the whole URL string.
            String suffix = delimiter + URLEncoder.encode(key.toString(), strings[44]) + ""
                    + URLEncoder.encode(value.toString(), strings[43]);

            // Parsing the joined string again means a malformed result throws
            // MalformedURLException, which is rethrown through sneakyThrow.
            return new URL(url.toString() + suffix);
        }
        catch (Exception e)
        {
            throw sneakyThrow(e);
        }
    }

    public Set<String> getRequiredKeys(EvalContext context) throws MalformedURLException, UnsupportedEncodingException
    {
        // A new set each call, so the same URL required by several conditions appears only once.
        Set<String> names = new HashSet<String>();
        collectRequiredKeys(names, context);
        return names;
    }

    /**
     * Compiled once at class load. Each match must parse as an int, because compareVersions calls
     * Integer.parseInt on it.
     */
    private static final Pattern versionPattern = Pattern.compile(decode(""));

    /**
     * Walks the matches of both strings in pairs and returns -1, 0 or 1 at the first pair that
     * differs. When one side runs out, its parts count as 0. For example, parts [1,2] and [1,2,0]
     * compare equal, while [1,10] against [1,9] returns 1 at the second pair.
     */
    static int compareVersions(String left, String right)
    {
        Matcher leftMatcher = versionPattern.matcher(left);
        Matcher rightMatcher = versionPattern.matcher(right);
        boolean leftFound = true;
        boolean rightFound = true;

        // The loop ends only after both sides have run out of matches, so the longer string
        // decides any remaining parts.
        while (leftFound || rightFound)
        {
            int leftPart = 0;
            leftFound = leftMatcher.find();
            if (leftFound)
            {
                leftPart = Integer.parseInt(leftMatcher.group());
            }

            int rightPart = 0;
            rightFound = rightMatcher.find();
            if (rightFound)
            {
                rightPart = Integer.parseInt(rightMatcher.group());
            }

            if (leftPart < rightPart)
            {
                return -1;
            }
            else if (leftPart > rightPart)
            {
                return 1;
            }
        }

        return 0;
    }

    private Boolean evaluateIn(Object attributeValue, boolean isVersion) 
    {
        if (type != ValueType.listType)
        {
            throw new IllegalStateException();
        }
        
        if (value == null)
        {
            return null;
        }
        
        @SuppressWarnings("unchecked")
        List<Object> conditionValue = (List<Object>)value;

        if (attributeValue == null)
        {
            Logger.debug(tag, strings[10]);
            return null;
        }
        
        Logger.verbose(tag, strings[15] +
                operatorName(operator) + strings[12] + attributeValue + strings[8] + conditionValue);
        
        // Starts false, becomes null once any entry is unknown, and becomes true on a match. A
        // later false never clears an earlier null.
        Boolean valueIsInList = false;
        for (Object element : conditionValue) 
        {
            // For example, with attribute 5, the list [null, 5] still gives true through the break
            // below, but [null, 6] gives null, not false.
            if (element == null) 
            {
                valueIsInList = null;
                Logger.verbose(tag, strings[11] + attributeValue +  strings[9]);
                continue;
            } 
            else if (attributeValue.equals(element)) 
            {
                valueIsInList = true;
                Logger.verbose(tag, strings[13] + attributeValue + strings[14] + element);
                break;
            }
            
            Boolean result = compareValues(attributeValue, Operator.equal, element, isVersion);
            if (result == null)
            {
                valueIsInList = null;
            }
            else if (result)
            {
                valueIsInList = true;
                break;
            }
        }
        
        // return whether value is or isn't in list
        if (valueIsInList == null)
        {
            return null;
        }
        else if (operator == Operator.notInList) 
        {
            // notInList is the negation of the membership result, so it is undetermined in exactly
            // the same cases.
            return !valueIsInList;
        } 
        else if (operator == Operator.inList) 
        {
            return valueIsInList;
        }

        return null;
    }
    
    private Boolean evaluateAnyOf(Object attributeValue) 
    {
        if (type != ValueType.setOfStrings)
        {
            throw new IllegalStateException();
        }
        
        if (value == null)
        {
            return null;
        }
        
         
        @SuppressWarnings("unchecked")
        Set<String> conditionValue = (Set<String>)value;

        if (attributeValue == null) 
        {
            Logger.debug(tag, strings[39]);
            return null;
        }
        
        Logger.verbose(tag, strings[37] +
                operatorName(operator) + strings[36] + attributeValue + strings[38] + conditionValue);
        
        // The resolved attribute must be a set of strings. Another type fails with
        // ClassCastException here.
        @SuppressWarnings("unchecked")
        Set<String> attributeSet = (Set<String>)attributeValue;
        Set<String> intersect = new HashSet<String>(conditionValue);
        intersect.retainAll(attributeSet);

        // True when the two sets share at least one member, so an empty condition set always gives
        // false. A null in both sets counts as a shared member.
        return !intersect.isEmpty();
    }
    
    private Boolean evaluateObjectMatch(Object attributeValue) 
    {
        if (type != ValueType.objectsList)
        {
            throw new IllegalStateException();
        }
        
        if (operator != Operator.matchesObject)
        {
            Logger.error(tag, strings[4] + operator);
            return null;
        }
        
        if (value == null)
        {
            return null;
        }
        
        @SuppressWarnings("unchecked")
        Map<String, Object> conditionValue = (Map<String, Object>)value;
        
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> mapListValue = (List<Map<String, Object>>)attributeValue;

        if (attributeValue == null)
        {
            Logger.debug(tag, strings[3]);
            return null;
        }
        
        Logger.verbose(tag, strings[6] +
                operatorName(operator) + strings[7] + attributeValue + strings[5] + conditionValue);
        
        // The condition map is matched against each object in the attribute list, with a fresh
        // BindingContext for every object, so bindings never carry over between objects.
        AttributeMap requiredValues = new AttributeMap(conditionValue);
        for (Map<String, Object> objectValue : mapListValue)
        {
            AttributeMap attributeValues = new AttributeMap(objectValue);
            BindingContext bindingContext = new BindingContext();
            int matching = requiredValues.countMatching(attributeValues, bindingContext);
            // Any non-negative count counts as a match, and the first matching object ends the
            // search. An empty list gives false.
            if (matching >= 0)
            {
                return true;
            }
        }
        return false;
    }
    
    private Boolean evaluateGroup(EvalContext context)
    {
        if (type != ValueType.group)
        {
            throw new IllegalStateException();
        }
        
        if (value == null)
        {
            return null;
        }
        
        @SuppressWarnings("unchecked")
        List<RuleCondition> conditionValue = (List<RuleCondition>)value;
        
        // An empty group is undetermined instead of vacuously true or false.
        if (conditionValue.size() < 1)
        {
            Logger.info(tag, strings[29]);
            return null;
        }
        
        if (operator == Operator.and) 
        {
            // AND, return false if any are false
            Boolean result = Boolean.TRUE;
            for (RuleCondition condition : conditionValue)
            {
                // A null child comes from a failed parse and counts as undetermined. For example,
                // [true, null, false] gives false because a false short-circuits, while [true,
                // null] gives null.
                if (condition == null)
                {
                    result = null;
                } 
                else 
                {
                    Boolean singleResult = condition.evaluate(context);
                    if (singleResult == null)
                    {
                        result = null;
                    } 
                    else if (!singleResult)
                    {
                        return Boolean.FALSE;
                    }
                }
            }
            return result;
        } 
        else if (operator == Operator.or)
        {
            // OR, return true if any are true
            Boolean result = Boolean.FALSE;
            for (RuleCondition condition : conditionValue)
            {
                // Mirrors AND: any true short-circuits to true. Otherwise a single undetermined
                // child makes the result null, and only all-false gives false.
                if (condition == null)
                {
                    result = null;
                } 
                else 
                {
                    Boolean singleResult = condition.evaluate(context);
                    if (singleResult == null)
                    {
                        result = null;
                    } 
                    else if (singleResult)
                    {
                        return Boolean.TRUE;
                    }
                }
            }
            return result;
        }
        else if (operator == Operator.not)
        {
            // NOT, return the opposite of the only element in the list
            if (conditionValue.size() != 1) 
            {
                Logger.critical(tag, strings[30]);
                return null;
            }
            
            RuleCondition condition = conditionValue.get(0);
            if (condition == null)
            {
                return null;
            }
            
            Boolean singleResult = condition.evaluate(context);
            if (singleResult == null)
            {
            	return null;
            }
            else
            {
                return !singleResult;
            }
        }
        else if (operator == Operator.undetermined || operator == Operator.determined) 
        {
            // Tells whether the only element in the list can be evaluated
            
            if (conditionValue.size() != 1) 
            {
                Logger.critical(tag, strings[32] + 
                        operatorName(operator) + strings[31]);
                return null;
            }
            
            RuleCondition condition = conditionValue.get(0);
            // These two operators never return null once the child count is right. A child that
            // failed to parse counts as undetermined.
            if (condition == null)
            {
                return operator == Operator.undetermined;
            }
            
            Boolean singleResult = condition.evaluate(context);
            if (singleResult == null)
            {
                return operator == Operator.undetermined;
            }
            
            return operator != Operator.undetermined;
        }
        else
        {
            return null;
        }
    }
    
    private Boolean evaluateAttribute(AttributeProvider attributes) 
    {
        // The string value names an attribute key, or for the operator checks an operator name.
        // The criterion plays no part.
        if (value != null && value instanceof String)
        {
            if (operator == Operator.isNull)
            {
                // isNull is also true when the key exists but its value is null or its lookup
                // throws. exists checks only that the key is present, so both can be true at once.
                return lookupValue((String)value, attributes) == null;
            }
            else if (operator == Operator.isNotNull)
            {
                return lookupValue((String)value, attributes) != null;
            }
            else if (operator == Operator.exists)
            {
                return hasValue((String) value, attributes);
            }
            else if (operator == Operator.notExists)
            {
                return ! hasValue((String) value, attributes);
            }
            else if (operator == Operator.knownOperator)
            {
                // parseOperator logs an error for an unrecognized name, so unknownOperator checks
                // also write an error log.
                return parseOperator((String) value) != Operator.unknown;
            }
            else if (operator == Operator.unknownOperator)
            {
                return parseOperator((String) value) == Operator.unknown;
            }
            else
            {
                Logger.warn(tag, strings[73] + operatorName(operator));
                return null;
            }
        }
        else if (operator == Operator.isNull || operator == Operator.notExists || operator == Operator.unknownOperator)
        {
            return Boolean.TRUE;
        }
        else if (operator == Operator.isNotNull || operator == Operator.exists || operator == Operator.knownOperator)
        {
            return Boolean.FALSE;
        }
        else
        {
            Logger.warn(tag, strings[74] + operatorName(operator));
            return null;
        }
    }
    
    private Object resolveValue(EvalContext context)
    {
        if (type == ValueType.stringOrNumber || 
                type == ValueType.listType || 
                type == ValueType.setOfStrings || 
                type == ValueType.objectsList)
        {
            // Called only after evaluate or toJsonForContext has checked that a criterion exists.
            // The criterion is told when it finds no value.
            Object result = criterion.getValue(context);
            if (result == null)
            {
                // alert the criterion that it could not find a value
                criterion.onValueMissing();
            }
            return result;
        }
        else
        {
            // Groups and bool conditions have no single resolved value, so reaching here means a
            // caller skipped the type check.
            throw new IllegalStateException(strings[48]);
        }
    }
            
    private static Object lookupValue(String key, AttributeProvider attributes)
    {
        // The presence check runs first, so a missing key is logged by hasValue and never reaches
        // getAttribute.
        if (!hasValue(key, attributes))
        {
            return null;
        } 

        try
        {
            Object value = attributes.getAttribute(key);
            if (value == null)
            {
                Logger.info(tag, strings[0] + key);
            }
            return value;
        }
        catch (RuntimeException e)
        {
            Logger.error(tag, strings[1] + key, e);
            Logger.info(tag, strings[2] + key);
            return null;
        }
    }
    
    private static boolean hasValue(String key, AttributeProvider attributes)
    {
        boolean result = attributes.hasAttribute(key);
        if( !result )
        {
            Logger.info(tag, strings[83] + key + strings[82] );
        }
        return result;
    }

    static Operator parseOperator(String rawOperator)
    {
        // An unrecognized name is logged but still returned as Operator.unknown, which
        // typeForOperator maps to ValueType.unknown.
        Operator parsedOperator = Operator.fromString(rawOperator);
        if( parsedOperator == Operator.unknown )
        {
            Logger.error(tag, strings[27] + rawOperator + strings[28]);
        }
        return parsedOperator;
    }
    
    static String operatorName(Operator operator)
    {
        // Unknown operators still get a name, so logging and toJson never fail because of it.
        if( operator == Operator.unknown )
        {
            Logger.warn(tag, strings[50] + operator + strings[49]);
        }
        return operator.toString();
    }
    
    static ValueType typeForOperator(Operator operator)
    {
        if(operatorTypes.containsKey(operator))
        {
            return operatorTypes.get(operator);
        }
        else
        {
            Logger.warn(tag, strings[33] + operator + strings[34]);
            return ValueType.unknown;
        }
    }

    // XOR-decodes an encoded string literal
    private static String decode(String encoded)
    {
        // Each character is XORed with one of five fixed values, chosen by its index mod 5. The
        // result is interned, so equal decoded strings share one instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 43;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // At call sites T is inferred as RuntimeException, so the cast is unchecked and the
        // original checked exception propagates unchanged. The RuntimeException return type only
        // lets callers write throw sneakyThrow(e), because the method never returns normally.
        throw (T) thrown;
    }
    
}
