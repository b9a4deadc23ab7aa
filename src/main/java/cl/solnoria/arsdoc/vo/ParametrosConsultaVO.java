/*
 * Carries everything one query or get needs to ArsdocService; every map is keyed by field name.
 */
package cl.solnoria.arsdoc.vo;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ParametrosConsultaVO {

    private String folder;
    /**
     * Zero or less means no limit on hits.
     */
    private long maxHits;
    /**
     * Per field int, date or anything else, compared ignoring case; it decides how a value is
     * written in the clause.
     */
    private Map tipoDatos;
    /**
     * Per field the operator for a query; a get always uses "=".
     */
    private Map tipoOperacion;
    /**
     * Per field a SimpleDateFormat pattern, used to parse dates given in the criteria and the
     * compared field's values in the hits.
     */
    private Map formatos;
    /**
     * Field to asc or desc; the map's iteration order sets sort precedence.
     */
    private Map sortFieldOrder;
    /**
     * Field to value; each entry becomes one criterion of the clause.
     */
    private Map parametrosWhere;
    /**
     * When not null, query results gain a last column with this name, and a get reads the hit's
     * group from it.
     */
    private String nameAdditionalField;
    /**
     * Hits dated before this take the first entry of applicationGroup, the others the second.
     */
    private Date dateAdditionalField;
    private List applicationGroup;
    /**
     * Names the date column of each hit that is compared with dateAdditionalField.
     */
    private String nameComparedField;
    /**
     * Fields left out of the get clause.
     */
    private List excludedFieldsInGet;
    /**
     * Names the per-session work files in the work directory.
     */
    private String sesionID;

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public long getMaxHits() {
        return maxHits;
    }

    public void setMaxHits(long maxHits) {
        this.maxHits = maxHits;
    }

    public Map getTipoDatos() {
        return tipoDatos;
    }

    public void setTipoDatos(Map tipoDatos) {
        this.tipoDatos = tipoDatos;
    }

    public Map getTipoOperacion() {
        return tipoOperacion;
    }

    public void setTipoOperacion(Map tipoOperacion) {
        this.tipoOperacion = tipoOperacion;
    }

    public Map getFormatos() {
        return formatos;
    }

    public void setFormatos(Map formatos) {
        this.formatos = formatos;
    }

    public Map getSortFieldOrder() {
        return sortFieldOrder;
    }

    public void setSortFieldOrder(Map sortFieldOrder) {
        this.sortFieldOrder = sortFieldOrder;
    }

    public Map getParametrosWhere() {
        return parametrosWhere;
    }

    public void setParametrosWhere(Map parametrosWhere) {
        this.parametrosWhere = parametrosWhere;
    }

    public String getNameAdditionalField() {
        return nameAdditionalField;
    }

    public void setNameAdditionalField(String nameAdditionalField) {
        this.nameAdditionalField = nameAdditionalField;
    }

    public Date getDateAdditionalField() {
        return dateAdditionalField;
    }

    public void setDateAdditionalField(Date dateAdditionalField) {
        this.dateAdditionalField = dateAdditionalField;
    }

    public List getApplicationGroup() {
        return applicationGroup;
    }

    public void setApplicationGroup(List applicationGroup) {
        this.applicationGroup = applicationGroup;
    }

    public String getNameComparedField() {
        return nameComparedField;
    }

    public void setNameComparedField(String nameComparedField) {
        this.nameComparedField = nameComparedField;
    }

    public List getExcludedFieldsInGet() {
        return excludedFieldsInGet;
    }

    public void setExcludedFieldsInGet(List excludedFieldsInGet) {
        this.excludedFieldsInGet = excludedFieldsInGet;
    }

    public String getSesionID() {
        return sesionID;
    }

    public void setSesionID(String sesionID) {
        this.sesionID = sesionID;
    }
}
