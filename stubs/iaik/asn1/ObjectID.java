/*
 * Stand-in for IAIK-JCE's ObjectID: an ASN.1 object identifier in dotted form.
 */
package iaik.asn1;

public final class ObjectID {

    public static final ObjectID commonName = new ObjectID("2.5.4.3");
    public static final ObjectID organization = new ObjectID("2.5.4.10");

    private final String id;

    public ObjectID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }
}
