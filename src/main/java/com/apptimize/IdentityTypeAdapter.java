package com.apptimize;

class IdentityTypeAdapter extends FilterStack<AdapterValue,AdapterValue> {
    @Override
    protected AdapterValue convert(AdapterValue v) {
        return v;
    }

    public IdentityTypeAdapter() {
        super(AdapterValue.class, null);
    }
}
