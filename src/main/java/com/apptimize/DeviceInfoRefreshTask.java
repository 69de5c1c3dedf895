package com.apptimize;

class DeviceInfoRefreshTask extends BaseTask {
    final DeviceInfo deviceInfo;

    DeviceInfoRefreshTask(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void run() {
        deviceInfo.refresh();
    }
}
