/*
 * Unit-tests the static helpers of ArsdocUtils that turn request parameters and comma lists into
 * maps, numbers and dates, find columns by name and choose column alignment.
 */
package cl.solnoria.ondemandconnector.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cl.solnoria.arsdoc.vo.FilaVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ArsdocUtilsTest {

    @Test
    public void toWhereMapDejaSoloLosCriteriosConValor() {
        Map parametros = new HashMap();
        parametros.put("_folder", new String[] {"EstadosCuenta"});
        parametros.put("_nameAdditionalField", new String[] {"Grupo"});
        parametros.put("Submit", new String[] {"Buscar"});
        parametros.put("cuenta", new String[] {"CC-", "1001"});
        parametros.put("nombre", new String[] {""});
        Map where = ArsdocUtils.toWhereMap(parametros);
        // Only cuenta remains: underscore fields, Submit and the empty nombre are dropped, and
        // cuenta's two values are joined in order.
        assertEquals(1, where.size());
        assertEquals("CC-1001", where.get("cuenta"));
        // toWhereMap also removes _folder from the map it was given.
        assertNull(parametros.get("_folder"));
    }

    @Test
    public void listasDeControlSeLeenComoClaveValor() {
        String[] elementos = {"fecha:desc", "monto"};
        // An element without a colon maps to itself.
        assertEquals("desc", ArsdocUtils.arrayToMap(elementos).get("fecha"));
        assertEquals("monto", ArsdocUtils.arrayToMap(elementos).get("monto"));
        assertEquals("monto", ArsdocUtils.arrayToLinkedMap(elementos).get("monto"));
        // Null gives 0.
        assertEquals(0L, ArsdocUtils.arrayToLong(null));
        assertEquals(20L, ArsdocUtils.arrayToLong(new String[] {"20"}));
        // A value that does not match the pattern gives null.
        assertNull(ArsdocUtils.arrayToDate(new String[] {"1-1"}, "ddMMyyyy"));
    }

    @Test
    public void alineaLasColumnasElegidasPorSuTipo() {
        // Alignment follows each field's type, case ignored: string left, date center, int right.
        Map alineacion = ArsdocUtils.alignDefaul(ArsdocUtils.arrayToMap(new String[] {"cuenta:STRING", "fecha:date", "monto:int"}));
        FilaVO cabecera = new FilaVO();
        cabecera.setColumnas(new String[] {"cuenta", "fecha", "monto"});
        ArrayList indices = new ArrayList();
        indices.add(Integer.valueOf(ArsdocUtils.getIndexColumn("monto", cabecera)));
        indices.add(Integer.valueOf(ArsdocUtils.getIndexColumn("cuenta", cabecera)));
        // Only the chosen columns, in the list's order; an empty list aligns every column of the
        // header.
        assertArrayEquals(new String[] {"right", "left"}, ArsdocUtils.getAlignColumns(indices, cabecera.getColumnas(), alineacion));
        assertArrayEquals(new String[] {"left", "center", "right"}, ArsdocUtils.getAlignColumns(new ArrayList(), cabecera.getColumnas(), alineacion));
        // A name absent from the header gives -1.
        assertEquals(-1, ArsdocUtils.getIndexColumn("Grupo", cabecera));
    }
}
