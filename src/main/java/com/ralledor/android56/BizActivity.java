/*
 * Base for business screens that holds the entities picked on screen, such as drivers, vehicle,
 * stations, org, carrier, damaged part and person, plus contact name and phones. Each entity
 * setter stores the value first and then, if the subclass has assigned the matching EditText,
 * shows its name there. setOrder, setLov and transferOriginStation are empty here and act only
 * where a subclass overrides them.
 */
package com.ralledor.android56;

import android.os.Bundle;
import android.widget.EditText;

import java.util.Map;

public class BizActivity extends BaseActivity {

    protected AtomicEntity driver;
    protected AtomicEntity driver2;
    protected AtomicEntity vehicle;
    protected AtomicEntity station;
    protected AtomicEntity org;
    protected AtomicEntity carrier;
    protected AtomicEntity carrierStation;
    protected AtomicEntity damagePart;
    protected String contactName;
    protected String phones;
    protected AtomicEntity person;
    protected EditText txtCarrier;
    protected EditText txtCarrierStation;
    protected EditText txtDamagePart;
    protected EditText txtDriver;
    protected EditText txtDriver2;
    protected EditText txtVehicle;
    protected EditText txtOrg;
    protected EditText txtStation;
    protected EditText txtPerson;
    protected EditText txtScanQty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * When txtPerson is assigned, person must be non-null because its name is read without a
     * check.
     */
    public void setPerson(AtomicEntity person) {
        this.person = person;
        if (txtPerson != null) {
            txtPerson.setText(person.getName());
        }
    }

    public AtomicEntity getPerson() {
        return person;
    }

    public void setStation(AtomicEntity station) {
        this.station = station;
        if(txtStation !=null){
            txtStation.setText(station.getName());
        }
    }

    /**
     * Builds the entity from the map's "id" and "name" entries. Each must be a String or null, or
     * the cast throws ClassCastException.
     */
    public void setStation(Map<String, Object> data) {
        this.setStation(new AtomicEntity((String)data.get("id"), (String)data.get("name")));
    }

    public void transferOriginStation(Map<String, Object> data) {}

    public AtomicEntity getStation() {
        return station;
    }

    public AtomicEntity getOrg() {
        return org;
    }

    public void setOrg(AtomicEntity org) {
        this.org = org;
        if (txtOrg !=null) {
            txtOrg.setText(org.getName());
        }
    }

    /**
     * Unlike the other setters, this one reads txtVehicle without a check, so it must already be
     * assigned and vehicle must be non-null.
     */
    public void setVehicle(AtomicEntity vehicle) {
        this.vehicle = vehicle;
        txtVehicle.setText(vehicle.getName());
    }

    public AtomicEntity getVehicle() {
        return this.vehicle;
    }

    public AtomicEntity getCarrier() {
        return carrier;
    }

    public void setCarrier(AtomicEntity carrier) {
        this.carrier = carrier;
        if (txtCarrier != null)
            txtCarrier.setText(carrier.getName());
    }

    public AtomicEntity getCarrierStation() {
        return carrierStation;
    }

    public void setCarrierStation(AtomicEntity carrierStation) {
        this.carrierStation = carrierStation;
        // The guard tests the entity, not the view. A null value is stored and leaves the text
        // unchanged, while a non-null one needs txtCarrierStation assigned.
        if (carrierStation != null)
            txtCarrierStation.setText(carrierStation.getName());
    }

    public AtomicEntity getDriver() {
        return driver;
    }

    public void setDriver(AtomicEntity driver) {
        this.driver = driver;
        // A null driver is stored but leaves the previous name in the field; setDriver2 works the
        // same way.
        if (txtDriver != null && driver != null)
            txtDriver.setText(driver.getName());
    }

    public AtomicEntity getDriver2() {
        return driver2;
    }

    public void setDriver2(AtomicEntity driver2) {
        this.driver2 = driver2;
        if (txtDriver2 != null && driver2 != null)
            txtDriver2.setText(driver2.getName());
    }

    public void setDamagePart(AtomicEntity damagePart) {
        this.damagePart = damagePart;
        if (txtDamagePart != null) {
            txtDamagePart.setText(damagePart.getName());
        }
    }

    public AtomicEntity getDamagePart() {
        return this.damagePart;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhones() {
        return phones;
    }

    public void setPhones(String phones) {
        this.phones = phones;
    }

    /**
     * Empty here, like setLov below.
     */
    public void setOrder(AtomicEntity chosenOrder) {};

    public void setLov(int lovId, String lovCode, String lovName) {;}
}
