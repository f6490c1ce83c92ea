// Stand-in for the licence server's product list: the licence kinds the solver asks for.
package com.zentaria.util.license;

public enum LicenseType {
    OPTIMIZATION
}
