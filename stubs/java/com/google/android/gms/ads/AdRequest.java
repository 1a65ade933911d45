// Stand-in for the mobile ads SDK's ad request (the ad service cannot be had here): it only keeps
// the test devices and targeting it was built with.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class AdRequest {
    private final List<String> mTestDevices;
    private final int mGender;
    private final Date mBirthday;

    private AdRequest(Builder builder) {
        mTestDevices = Collections.unmodifiableList(new ArrayList<>(builder.mTestDevices));
        mGender = builder.mGender;
        mBirthday = builder.mBirthday;
    }

    public List<String> getTestDevices() {
        return mTestDevices;
    }

    /** 0 when no gender was set. */
    public int getGender() {
        return mGender;
    }

    /** null when no birthday was set. */
    public Date getBirthday() {
        return mBirthday;
    }

    public static final class Builder {
        private final List<String> mTestDevices = new ArrayList<>();
        private int mGender = 0;
        private Date mBirthday = null;

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public Builder setGender(int gender) {
            mGender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            mBirthday = birthday;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
