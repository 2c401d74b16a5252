/*
 * Holds a serializable address record: province, city and district ids and names, a location name,
 * a party name, phone text, and three selection indexes. getRegion joins the stored names into one
 * dot-separated region string. All other methods are plain getters and setters with no checks.
 */
package com.ralledor.android56.model;

import java.io.Serializable;

public class ComplexAddress implements Serializable {

    /**
     * Fixed so that serialized copies stay readable after the class is recompiled, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -2984598767213835636L;

    private String province_id;
    private String province_name;

    private String city_id;

    private String city_name;

    private String district_id;

    private String district_name;

    private String location_name;

    private String party_name;

    private String phones;

    /**
     * The three index fields start at -1, not the int default of 0, and keep that value until a
     * setter changes them.
     */
    private int province_index = -1;

    private int city_index = -1;

    private int district_index = -1;

    /**
     * Returns an empty string, never null, when there is no district name.
     */
    public String getRegion(boolean simple) {
        String region = district_name;
        // A district name that already holds a dot is kept as is. Otherwise the city is put in
        // front, so "C" and "X" give "C.X". A null city name is joined as the text "null".
        if (district_name != null && district_name.indexOf(".") < 0)
            region = city_name + "." + region;
        // A true flag adds the province in front as well. With province "P" this turns "C.X" into
        // "P.C.X", so true gives the longer form.
        if (simple && region != null)
            region = province_name + "." + region;
        // This is reached only when district_name is null, because the city and province prefixes
        // are skipped then too.
        if (region == null)
            region = "";
        return region;
    }

    public String getProvince_id() {
        return province_id;
    }

    public void setProvince_id(String province_id) {
        this.province_id = province_id;
    }

    public String getProvince_name() {
        return province_name;
    }

    public void setProvince_name(String province_name) {
        this.province_name = province_name;
    }

    public int getProvince_index() {
        return province_index;
    }

    public void setProvince_index(int province_index) {
        this.province_index = province_index;
    }

    public String getCity_id() {
        return city_id;
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
    }

    public String getCity_name() {
        return city_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public int getCity_index() {
        return city_index;
    }

    public void setCity_index(int city_index) {
        this.city_index = city_index;
    }

    public String getDistrict_id() {
        return district_id;
    }

    public void setDistrict_id(String district_id) {
        this.district_id = district_id;
    }

    public String getDistrict_name() {
        return district_name;
    }

    public void setDistrict_name(String district_name) {
        this.district_name = district_name;
    }

    public int getDistrict_index() {
        return district_index;
    }

    public void setDistrict_index(int district_index) {
        this.district_index = district_index;
    }

    public String getLocation_name() {
        return location_name;
    }

    public void setLocation_name(String location_name) {
        this.location_name = location_name;
    }

    public String getParty_name() {
        return party_name;
    }

    public void setParty_name(String party_name) {
        this.party_name = party_name;
    }

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

}
