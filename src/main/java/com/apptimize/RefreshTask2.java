package com.apptimize;

class RefreshTask2 extends BaseTask {
    final DeviceInfo deviceInfo;

    RefreshTask2(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void run() {
        deviceInfo.refresh();
    }
}
