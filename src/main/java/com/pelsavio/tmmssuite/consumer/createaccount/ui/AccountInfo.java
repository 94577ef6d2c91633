package com.pelsavio.tmmssuite.consumer.createaccount.ui;

import java.io.Serializable;

/** What the first create-account page hands the password page (extra "account_info"). */
public class AccountInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String email;
    private String firstName;
    private String lastName;
    private String mobile;
    private String country;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setPhone(String phone) {
        this.mobile = phone;
    }

    public String getCountry() {
        return country;
    }

    public void setCountryId(String countryId) {
        this.country = countryId;
    }
}
