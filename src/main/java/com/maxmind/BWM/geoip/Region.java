/*
 * Plain holder pairing a country code and name with a region string.
 */
package com.maxmind.BWM.geoip;

public class Region{
    public String countryCode;
    public String countryName;
    public String region;
}
