package cl.solnoria.arsdoc.vo;

public class IndiceVO {

    /** Row 0 holds the field names, each other row one hit. */
    private FilaVO[] filas;
    private boolean maxHitsTrunco;

    public FilaVO[] getFilas() {
        return filas;
    }

    public void setFilas(FilaVO[] filas) {
        this.filas = filas;
    }

    public boolean isMaxHitsTrunco() {
        return maxHitsTrunco;
    }

    public void setMaxHitsTrunco(boolean maxHitsTrunco) {
        this.maxHitsTrunco = maxHitsTrunco;
    }
}
