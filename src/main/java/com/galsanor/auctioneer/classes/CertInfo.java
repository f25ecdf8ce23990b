/*
 * Holds a certificate's issuer, owner, DNs, algorithm, email, validity and IIN/BIN as strings.
 */
package com.galsanor.auctioneer.classes;

public class CertInfo
{
    public String Issuer;
    public String Owner;
    public String SubjectDN;
    public String IssuerDN;
    public String Alg;
    public String Email;
    public String ValidFrom;
    public String ValidTo;
    public String IIN;
    public String BIN;

    @Override
    public String toString()
    {
        // No space separates owner and label; a null field prints as "null".
        return this.Owner + "Выдан: " + this.Issuer;
    }
}
