/*
 * Swing table model that lists card certificates in four columns: a key-presence icon, the subject
 * name, the issuer name and the validity period. Rows live in a private list copied from the
 * caller's collection, and setCerts replaces its contents in place before notifying listeners. A
 * row index is the list index, so getCertificateAt returns the same object whose values getValueAt
 * renders for that row.
 */
package md.cts.moldsign.clientcardmanager.models;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;

import java.security.Principal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import md.cts.pkcs11.cards.certificates.CertificateFull;

public class CertificateTableModel extends AbstractTableModel {

    /**
     * The first header is empty because that column shows only an icon.
     */
    private final String columnNames[] = {"", "Name", "Issuer", "Validity period"};

    private List<CertificateFull> certs = null;

    public CertificateTableModel(Collection<CertificateFull> certs) {
        // The collection is copied, so later changes to the caller's collection do not alter the
        // rows.
        this.certs = new ArrayList<>(certs);
        this.fireTableDataChanged();
    }
    /**
     * Set new data to the table
     * @param certs Data to set
     */
    public void setCerts(Collection<CertificateFull> certs){
        // The same list is emptied and refilled; certs must not be null.
        this.certs.clear();        
        this.certs.addAll(certs);
        this.fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return certs.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        // A row outside 0..size-1 throws from the list.
        CertificateFull cert = certs.get(row);
        Object retVal = null;

        switch (col) {
            case 0:
                // A different icon is chosen depending on whether the certificate's private key is
                // present on the card.
                retVal = cert.isPriveteKeyPresent()
                        ? new ImageIcon(CertificateTableModel.class.getResource("/icon_certificate.png"))
                        : new ImageIcon(CertificateTableModel.class.getResource("/icon_certificate_no_key.png"));
                break;

            case 1:
                retVal = getNameFromDN(cert.getCert().getSubjectDN());
                break;

            case 2:
                retVal = getNameFromDN(cert.getCert().getIssuerDN());
                break;
            case 3:
                // Both bounds use medium date and medium time in the default locale, joined by " -
                // ".
                retVal = formatDate(cert.getCert().getNotBefore()) + " - " + formatDate(cert.getCert().getNotAfter());
                break;
        }

        // A column outside 0..3 leaves retVal null.
        return retVal;
    }

    /**
     * Get Name RDN value and Organization RDN value from the Certificate
     * principal
     *
     * @param p Certificate Principal
     * @return Name (Organization)
     */
    private String getNameFromDN(Principal p) {
        String name = "";
        // The principal must be an IAIK Name or the cast throws; null passes the cast and yields
        // an empty string.
        Name n = (Name) p;
        if (n != null) {
            name = n.getRDN(ObjectID.commonName);
            // With CN "Test User" and O "Example Org" the result is "Test User (Example Org)";
            // with no CN only the organization is returned, which may be null.
            if ((name != null) && !"".equals(name)) {
                String organization = n.getRDN(ObjectID.organization);
                name = organization == null ? name : name + " (" + organization + ")";
            } else {
                name = n.getRDN(ObjectID.organization);
            }
        }
        return name;
    }

    private String formatDate(Date d) {
        // A new formatter per call keeps no state shared between cells.
        DateFormat df =
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
        return df.format(d);
    }

    /**
     * Get the certificate at selectedRow position
     * @param selectedRow requested row
     * @return Certificte object in the selected row
     */
    public CertificateFull getCertificateAt(int selectedRow) {
        // Uses the same index as getValueAt; out of range throws.
        return this.certs.get(selectedRow);
    }

    /**
     * Checks if the table model is empty
     * @return true if table is empty, false otherwise
     */
    public boolean isEmpty() {
        return certs.isEmpty();
    }
}
