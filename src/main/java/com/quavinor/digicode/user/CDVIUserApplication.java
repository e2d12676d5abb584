/*
 * Application object holding the BleConnector reference that activities share and clear.
 */
package com.quavinor.digicode.user;

import android.app.Application;

import com.quavinor.digicode.user.comm.BleConnector;

public class CDVIUserApplication extends Application {

    public BleConnector bleConnector; // shared by all activities

}
