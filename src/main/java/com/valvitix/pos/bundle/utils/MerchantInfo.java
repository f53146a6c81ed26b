package com.valvitix.pos.bundle.utils;

/**
 * A merchant remembered on this phone (AppPreferences keeps the list). The fields are used as
 * slots: account holds the fee, code the merchant name, phone the customer number, name the
 * login user, address the device serial (posSn), bank the fee cap and remark whether it is saved.
 */
public final class MerchantInfo {
    private String name;
    private String code;
    private String address;
    private String phone;
    private String account;
    private String bank;
    private String remark;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getCode() {
        return code;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final String getPhone() {
        return phone;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final String getAccount() {
        return account;
    }

    public final void setAccount(String account) {
        this.account = account;
    }

    public final String getBank() {
        return bank;
    }

    public final void setBank(String bank) {
        this.bank = bank;
    }

    public final String getRemark() {
        return remark;
    }

    public final void setRemark(String remark) {
        this.remark = remark;
    }
}
