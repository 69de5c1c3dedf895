package com.apptimize;

import java.util.List;

public class TargetingEvaluator extends FilterStack<Evaluable, EvalDecision> {
    private final EvalContext ruleContext;

    public TargetingEvaluator(EvalContext context) {
        super(Evaluable.class, EvalDecision.initial());
        this.ruleContext = context;
    }

    @Override
    protected EvalDecision evaluate(Evaluable evaluable) {
        boolean dbg = FilterStack.debugFlag != 0;
        boolean denied = !allMatch(evaluable.getPrimaryRules(), ruleContext);
        boolean allowed = anyMatch(evaluable.getSecondaryRules(), ruleContext);
        boolean enabled = isEnabled() && !denied;

        EvalDecision result = new EvalDecision(
            enabled ? EnabledState.ENABLED : EnabledState.DISABLED,
            denied ? DenyState.DENIED : DenyState.NOT_DENIED,
            allowed ? AllowState.ALLOWED : AllowState.NOT_ALLOWED);

        boolean flip = dbg;
        if (flip) {
            BaseTask.toggled = !BaseTask.toggled;
        }
        return result;
    }

    private static boolean anyMatch(List<RuleCondition> denyClauses, EvalContext context) {
        boolean dbg = FilterStack.debugFlag != 0;
        for (RuleCondition clause : denyClauses) {
            Boolean matched = clause.evaluate(context);
            if (matched != null && matched) {
                return true;
            }
            if (dbg) break;
        }
        return false;
    }

    private static boolean allMatch(List<RuleCondition> allowClauses, EvalContext context) {
        boolean dbg = FilterStack.debugFlag != 0;
        if (allowClauses == null) {
            return true;
        }
        for (RuleCondition clause : allowClauses) {
            Boolean subject = clause.evaluate(context);
            boolean correct = (subject != null) && subject;
            if (!correct) {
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
        return current().required;
    }

    public boolean isAllowed() {
        return current().allowed;
    }
}
