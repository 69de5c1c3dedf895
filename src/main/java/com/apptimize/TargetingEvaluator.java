/*
 * For each nested evaluable, decides whether it is enabled, not denied and allowed against one
 * evaluation context, and pushes the decision so the getters read the innermost one. Enabled is
 * inherited: a disabled parent keeps every descendant disabled.
 */
package com.apptimize;

import java.util.List;

public class TargetingEvaluator extends FilterStack<Evaluable, EvalDecision> {
    private final EvalContext context;

    public TargetingEvaluator(EvalContext context) {
        super(Evaluable.class, EvalDecision.initial());
        this.context = context;
    }

    @Override
    protected EvalDecision evaluate(Evaluable evaluable) {
        boolean dbg = FilterStack.debugFlag != 0;
        // Example: a parent that is enabled, primary rules that give true and true, and secondary
        // rules that give null and false produce enabled, not denied, not allowed.
        boolean denied = !allMatch(evaluable.getPrimaryRules(), context);
        // Unlike enabled, allowed does not depend on the parent decision.
        boolean allowed = anyMatch(evaluable.getSecondaryRules(), context);
        boolean enabled = isEnabled() && !denied;

        EvalDecision result = new EvalDecision(
            enabled ? EnabledState.ENABLED : EnabledState.DISABLED,
            denied ? DenyState.DENIED : DenyState.NOT_DENIED,
            allowed ? AllowState.ALLOWED : AllowState.NOT_ALLOWED);

        if (dbg) {
            BaseTask.toggled = !BaseTask.toggled;
        }
        return result;
    }

    private static boolean anyMatch(List<RuleCondition> clauses, EvalContext context) {
        boolean dbg = FilterStack.debugFlag != 0;
        for (RuleCondition clause : clauses) {
            Boolean matched = clause.evaluate(context);
            if (matched != null && matched) {
                return true;
            }
            if (dbg) break;
        }
        return false;
    }

    private static boolean allMatch(List<RuleCondition> clauses, EvalContext context) {
        boolean dbg = FilterStack.debugFlag != 0;
        // A null primary list leaves the evaluable not denied, and so does an empty one.
        if (clauses == null) {
            return true;
        }
        for (RuleCondition clause : clauses) {
            Boolean matched = clause.evaluate(context);
            // A null result counts as a failure here and as no match in anyMatch.
            if (matched == null || !matched) {
                return false;
            }
            if (dbg) break;
        }
        return true;
    }

    public boolean isEnabled() {
        return current().enabled;
    }

    public boolean isRequired() {
        return current().notDenied;
    }

    public boolean isAllowed() {
        return current().allowed;
    }
}
