package com.valvitix.pos.bundle.ui.login;

import java.io.Serializable;

/**
 * One entry of the bank city list (json.txt and the city lookup): a province, a city or a branch.
 */
public final class BankItem implements Serializable {
    public int branchId;
    public String isLeaf;
    public String name;
    public int optimistic;
    public String parentCode;
    public String province;
    public String code;
}
