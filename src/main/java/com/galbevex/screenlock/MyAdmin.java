package com.galbevex.screenlock;

import android.app.admin.DeviceAdminReceiver;

/** The device-admin receiver; res/xml/device_admin.xml asks for force-lock, which lockNow needs. */
public class MyAdmin extends DeviceAdminReceiver {
}
