/*
 * Queries the archive and fetches documents by running the arsdoc client as a separate process and
 * reading the file it writes. consultaQuery turns the criteria and sort order into a WHERE ...
 * ORDER BY clause, runs a query into the session's .idx work file, parses its tab-separated lines
 * into rows, cuts them at maxHits and can append a column naming each hit's application group.
 * consultaGet runs a get with an equality-only clause, plus -G when a group is known, and returns
 * the .doc file's bytes. Settings come through configuracion from the XML file the constructor
 * locates.
 */
package cl.solnoria.arsdoc.serv;

import cl.solnoria.arsdoc.common.AppConfig;
import cl.solnoria.arsdoc.vo.ArchivoGetVO;
import cl.solnoria.arsdoc.vo.FilaVO;
import cl.solnoria.arsdoc.vo.IndiceVO;
import cl.solnoria.arsdoc.vo.ParametrosConsultaVO;
import cl.solnoria.ondemandconnector.util.ArsdocUtils;

import com.schema.util.FileSettings;
import com.schema.util.StringUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Queries and retrieves documents of the archive server through its command-line client arsdoc.
 */
public class ArsdocService {

    static Logger logger = Logger.getLogger(ArsdocService.class);

    public static final String SETTINGS = "arau-settings-arsdoc.xml";

    public ArsdocService() {
        // Must run before any configuracion call: it stores the settings file's path in the shared
        // AppConfig instance, which every setting lookup reads.
        AppConfig.getInstance().appInit(SETTINGS);
    }

    /**
     * Returns the hits of the folder, row 0 holding the field names, or null when there are none.
     */
    public IndiceVO consultaQuery(ParametrosConsultaVO parametros) throws Exception {
        // The trim drops the leading space of " ORDER BY" when there are no criteria. Example:
        // criterion monto=160000 typed int with operator >= and sort fecha:desc give "WHERE monto
        // >= 160000 ORDER BY fecha DESC".
        String clausula = new StringBuffer(clausulaWhere(parametros, false)).append(clausulaOrden(parametros.getSortFieldOrder())).toString().trim();
        File salida = archivoTrabajo(parametros.getSesionID(), ".idx");
        ejecutar("query", parametros, null, clausula, salida);
        List lineas = Files.readAllLines(salida.toPath(), StandardCharsets.UTF_8);
        // The work file is removed once read, so the session's next query reuses the same name
        // from scratch.
        salida.delete();
        // Zero or one line means no hit below the header, reported as null rather than as an empty
        // index.
        if (lineas.size() < 2) {
            return null;
        }

        IndiceVO indice = new IndiceVO();
        int hits = lineas.size() - 1;
        // A maxHits of zero or less means no limit. Example: 10 lines are 9 hits; with maxHits 3
        // only rows 0 to 3 are built and the index is flagged as truncated.
        if (parametros.getMaxHits() > 0 && hits > parametros.getMaxHits()) {
            hits = (int) parametros.getMaxHits();
            indice.setMaxHitsTrunco(true);
        }
        String nombreAdicional = parametros.getNameAdditionalField();
        boolean conAdicional = nombreAdicional != null;
        FilaVO[] filas = new FilaVO[hits + 1];
        for (int i = 0; i < filas.length; i++) {
            // The -1 limit keeps trailing empty fields, so a hit whose last columns are empty
            // keeps the header's column count.
            String[] columnas = ((String) lineas.get(i)).split("\t", -1);
            filas[i] = new FilaVO();
            // With the added column each row gets one more slot at the end, null until filled
            // below.
            filas[i].setColumnas(conAdicional ? Arrays.copyOf(columnas, columnas.length + 1) : columnas);
        }

        if (conAdicional) {
            // the added column names the application group that holds each hit's document
            int ultima = filas[0].getColumnas().length - 1;
            filas[0].getColumnas()[ultima] = nombreAdicional;
            // The compared field is found by name in the header, and its pattern in formatos
            // parses each hit's value of it.
            int comparada = ArsdocUtils.getIndexColumn(parametros.getNameComparedField(), filas[0]);
            SimpleDateFormat formato = new SimpleDateFormat((String) parametros.getFormatos().get(parametros.getNameComparedField()));
            for (int i = 1; i < filas.length; i++) {
                Date fecha = formato.parse(filas[i].getColumnas()[comparada]);
                // A hit strictly before the split date takes the first group, any other the
                // second. Example: with a split date between them and groups EC2025,EC2026, a
                // 2025-06-30 hit gets EC2025 and a 2026-03-31 hit gets EC2026.
                filas[i].getColumnas()[ultima] = (String) parametros.getApplicationGroup().get(fecha.before(parametros.getDateAdditionalField()) ? 0 : 1);
            }
        }
        indice.setFilas(filas);
        return indice;
    }

    /**
     * Retrieves the document of the hit whose field names and values are in parametrosWhere.
     */
    public ArchivoGetVO consultaGet(ParametrosConsultaVO parametros) throws Exception {
        String grupo = null;
        // The group is the hit's own value of the added column, as consultaQuery filled it in, and
        // reaches arsdoc as -G.
        if (parametros.getNameAdditionalField() != null) {
            grupo = (String) parametros.getParametrosWhere().get(parametros.getNameAdditionalField());
        }
        File salida = archivoTrabajo(parametros.getSesionID(), ".doc");
        // Empty criteria give an empty clause, and ejecutar then passes no -i at all.
        ejecutar("get", parametros, grupo, clausulaWhere(parametros, true), salida);
        ArchivoGetVO archivo = new ArchivoGetVO();
        archivo.setArchivo(Files.readAllBytes(salida.toPath()));
        // The content type is one fixed setting, the same for every document.
        archivo.setContentType(configuracion("content-type"));
        salida.delete();
        return archivo;
    }

    /**
     * Joins the criteria with AND. For a get every operator is "=" and the fields excluded in get
     * and the added column are left out.
     */
    private String clausulaWhere(ParametrosConsultaVO parametros, boolean enGet) throws Exception {
        StringBuffer clausula = new StringBuffer();
        Map operadores = parametros.getTipoOperacion();
        List excluidos = parametros.getExcludedFieldsInGet();
        for (Iterator it = parametros.getParametrosWhere().entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String campo = (String) entry.getKey();
            // Only in a get: the added column is not a field of the archive, and the excluded
            // fields are left out too.
            if (enGet && (campo.equals(parametros.getNameAdditionalField()) || (excluidos != null && excluidos.contains(campo)))) {
                continue;
            }
            // Operators apply only to queries; a field without one, and every field of a get, is
            // compared with "=". Example: nombre with LIKE and value %Perez% gives "nombre LIKE
            // '%Perez%'".
            String operador = (!enGet && operadores != null && operadores.get(campo) != null) ? (String) operadores.get(campo) : "=";
            // The first criterion opens with WHERE, each later one with AND; the map's iteration
            // order sets their order.
            clausula.append(clausula.length() == 0 ? "WHERE " : " AND ");
            clausula.append(campo).append(" ").append(operador).append(" ").append(literal(parametros, campo, (String) entry.getValue()));
        }
        return clausula.toString();
    }

    /**
     * Writes the value as the archive takes it: an int bare, a date in the archive's date format
     * and anything else as a quoted string.
     */
    private String literal(ParametrosConsultaVO parametros, String campo, String valor) throws Exception {
        // A field with no declared type, or no type map at all, is quoted as a string.
        String tipo = (parametros.getTipoDatos() != null) ? (String) parametros.getTipoDatos().get(campo) : null;
        if ("int".equalsIgnoreCase(tipo)) {
            // Going through Long writes the number bare, so 007 becomes 7, and a non-number such
            // as mucho throws NumberFormatException, failing the whole call.
            return String.valueOf(Long.parseLong(valor));
        }
        if ("date".equalsIgnoreCase(tipo)) {
            // Parsed with the field's input pattern from formatos, then rewritten in the archive's
            // date-format setting.
            Date fecha = new SimpleDateFormat((String) parametros.getFormatos().get(campo)).parse(valor);
            valor = new SimpleDateFormat(configuracion("date-format")).format(fecha);
        }
        // Embedded single quotes are doubled: Ana O'Higgins becomes 'Ana O''Higgins'.
        return new StringBuffer("'").append(StringUtils.replaceAll(valor, "'", "''")).append("'").toString();
    }

    private String clausulaOrden(Map sortFieldOrder) {
        StringBuffer orden = new StringBuffer();
        if (sortFieldOrder != null) {
            for (Iterator it = sortFieldOrder.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // Map iteration order sets sort precedence; any value other than desc, case
                // ignored, sorts ascending.
                orden.append(orden.length() == 0 ? " ORDER BY " : ", ").append(entry.getKey());
                orden.append("desc".equalsIgnoreCase((String) entry.getValue()) ? " DESC" : " ASC");
            }
        }
        return orden.toString();
    }

    private File archivoTrabajo(String sesionID, String extension) throws Exception {
        File directorio = new File(configuracion("dir-work"));
        // Creates the configured work directory and its parents when they are missing.
        directorio.mkdirs();
        // The name is the session ID plus the extension, so a session has one .idx and one .doc
        // work file.
        return new File(directorio, new StringBuffer(sesionID).append(extension).toString());
    }

    /**
     * Runs arsdoc with the function, writing its output to salida; throws when it fails.
     */
    private void ejecutar(String funcion, ParametrosConsultaVO parametros, String grupo, String clausula, File salida) throws Exception {
        List comando = new ArrayList();
        comando.add(configuracion("arsdoc-cmd"));
        comando.add(funcion);
        // Each value is its own argument and no shell is involved, so spaces and quotes in the
        // clause reach arsdoc unchanged.
        comando.addAll(Arrays.asList(new String[] {"-h", configuracion("arsdoc-host"), "-u", configuracion("arsdoc-user"), "-p", configuracion("arsdoc-password"), "-f", parametros.getFolder()}));
        if (grupo != null) {
            comando.addAll(Arrays.asList(new String[] {"-G", grupo}));
        }
        if (clausula.length() > 0) {
            comando.addAll(Arrays.asList(new String[] {"-i", clausula}));
        }
        if (funcion.equals("query")) {
            comando.add("-H");
        }
        comando.addAll(Arrays.asList(new String[] {"-o", salida.getPath()}));
        logger.debug(new StringBuffer("arsdoc ").append(funcion).append(" -f ").append(parametros.getFolder()).append(" -i ").append(clausula).toString());

        // Stderr is merged into stdout so one read drains both, keeping the process from blocking
        // on a full pipe, and the message holds whatever the client printed.
        Process proceso = new ProcessBuilder(comando).redirectErrorStream(true).start();
        String mensaje = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code is checked only after the output is fully read; a non-zero code becomes an
        // exception carrying that output.
        if (proceso.waitFor() != 0) {
            throw new Exception(new StringBuffer("arsdoc ").append(funcion).append(": ").append(mensaje.trim()).toString());
        }
    }

    private String configuracion(String nombre) throws Exception {
        // Each call reopens and parses the settings file; the XPath is /application-settings/ plus
        // the name, and an absent element yields an empty string.
        return FileSettings.getValue(AppConfig.getInstance().settingsFileName, new StringBuffer("/application-settings/").append(nombre).toString());
    }
}
