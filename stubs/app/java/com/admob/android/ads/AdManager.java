/*
 * Stand-in for the ad service's settings: not the real service. It keeps what it is told
 * and serves no ads.
 */
package com.admob.android.ads;

public class AdManager {
    public enum Gender { MALE, FEMALE }

    /** What the app told the service last. */
    public static Gender gender;
    public static int[] birthday;

    public static void setGender(Gender g) {
        gender = g;
    }

    public static void setBirthday(int year, int month, int day) {
        birthday = new int[] { year, month, day };
    }
}
