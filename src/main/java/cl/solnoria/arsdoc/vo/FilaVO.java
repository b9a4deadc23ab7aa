/*
 * Holds one row of a result, one string per column.
 */
package cl.solnoria.arsdoc.vo;

public class FilaVO {

    private String[] columnas;

    public String[] getColumnas() {
        return columnas;
    }

    public void setColumnas(String[] columnas) {
        this.columnas = columnas;
    }
}
