/*
 * Gathers into names every key that the conditions of visited nodes require under an EvalContext.
 * Evaluables contribute keys from their primary and secondary rules, condition sets contribute
 * keys from their conditions, and other nodes contribute nothing. A true result signals that
 * reading a condition failed, which collectNames turns into a ConditionException.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class TargetCollector extends NodeVisitor {

  /**
   * Being a set, it stores a key needed by several conditions only once.
   */
  final Set<String> names = new HashSet<String>();
  private final EvalContext context;
  private static final String[] strings = { decode(""), decode(""), decode("") };

  public TargetCollector(EvalContext context) {
    this.context = context;
  }

  @Override
  public boolean accept(Node node) {
    // only evaluables and condition sets carry conditions
    if (!(node instanceof Evaluable) && !(node instanceof ConditionSet)) {
      // Returning false means the node adds nothing but is not treated as a failure.
      return false;
    }
    List<? extends RuleCondition> conditions;
    try {
      // A node that is both an Evaluable and a ConditionSet is read only as an Evaluable.
      if (node instanceof Evaluable) {
        conditions = ((Evaluable) node).getPrimaryRules();
      } else {
        conditions = ((ConditionSet) node).getConditions();
      }
      for (RuleCondition condition : conditions) {
        names.addAll(condition.getRequiredKeys(context));
      }

      // evaluables carry further entries whose keys are needed too
      if (node instanceof Evaluable) {
        Evaluable evaluable = (Evaluable) node;
        for (RuleCondition rule : evaluable.getSecondaryRules()) {
          names.addAll(rule.getRequiredKeys(context));
        }
      }
    } catch (MalformedURLException e) {
      Logger.warn(ConfigManager.TAG, strings[0], e);
      // Keys added before the failure stay in names; only the true result marks the error.
      return true;
    } catch (UnsupportedEncodingException e) {
      Logger.warn(ConfigManager.TAG, strings[1], e);
      return true;
    } catch (ConditionException e) {
      Logger.warn(ConfigManager.TAG, strings[2], e);
      return true;
    }
    return false;
  }

  // Decodes a masked string constant
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0: mask = 29; break;
        case 1: mask = 92; break;
        case 2: mask = 64; break;
        case 3: mask = 50; break;
        default: mask = 5; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }
}
