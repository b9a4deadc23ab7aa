/*
 * Carries a retrieved document's raw bytes together with the content type it is to be served with.
 */
package cl.solnoria.arsdoc.vo;

public class ArchivoGetVO {

    private String contentType;
    private byte[] archivo;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public byte[] getArchivo() {
        return archivo;
    }

    public void setArchivo(byte[] archivo) {
        this.archivo = archivo;
    }
}
