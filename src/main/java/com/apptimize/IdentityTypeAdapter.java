package com.apptimize;

class IdentityTypeAdapter extends FilterStack<Enrollment,Enrollment> {
    @Override
    protected Enrollment evaluate(Enrollment v) {
        return v;
    }

    public IdentityTypeAdapter() {
        super(Enrollment.class, null);
    }
}
