/*
 * Serializable snapshot of a position: coordinates, accuracy, source type, optional address and
 * country text, and an error flag. It can be built empty, from an Android Location, or from every
 * field at once. The Location constructor leaves address and country null for later setters to
 * fill.
 */
package com.belvebex.mapyou.lib.android.domain;

import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;

public class LocationData implements Serializable
{
    /**
     * Starts as false, so a new snapshot reports no error until setHasError is called.
     */
    private Boolean hasError = false;

    private Float accuracy;

    private Double latitude;

    private Double longitude;

    private EnumLocationType enumLocationType;

    /** This is the address of your current location */
    private String address;

    /** This is the country of your current location */
    private String country;

    public LocationData()
    {

    }

    /**
     * Reads coordinates and accuracy straight from the Location. Only the network provider maps to
     * NETWORK; any other provider name, e.g. "gps" or "passive", is recorded as GPS.
     */
    public LocationData(Location googleLocation)
    {
        this.latitude = googleLocation.getLatitude();
        this.longitude = googleLocation.getLongitude();
        this.accuracy = googleLocation.getAccuracy();
        this.enumLocationType =  googleLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)? EnumLocationType.NETWORK : EnumLocationType.GPS;
    }

    /**
     * Stores every argument as given without checks, so null coordinates or a null type are kept;
     * hasError keeps its false default.
     */
    public LocationData(Double latitude, Double longitude, String address, Float accuracy, String country, EnumLocationType enumLocationType)
    {
        this.accuracy = accuracy;
        this.enumLocationType = enumLocationType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.country = country;
    }

    public Boolean getHasError()
    {
        return hasError;
    }

    public void setHasError(Boolean hasError)
    {
        this.hasError = hasError;
    }

    public Float getAccuracy()
    {
        return accuracy;
    }

    public void setAccuracy(Float accuracy)
    {
        this.accuracy = accuracy;
    }

    public EnumLocationType getEnumLocationType()
    {
        return enumLocationType;
    }

    public void setEnumLocationType(EnumLocationType enumLocationType)
    {
        this.enumLocationType = enumLocationType;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(Double latitude)
    {
        this.latitude = latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(Double longitude)
    {
        this.longitude = longitude;
    }

    public String getCountry()
    {
        return country;
    }

    public void setCountry(String country)
    {
        this.country = country;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }
}
