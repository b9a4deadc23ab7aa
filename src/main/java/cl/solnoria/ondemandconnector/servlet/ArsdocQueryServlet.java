/*
 * Answers the search form: the underscore-prefixed request parameters are parsed into a
 * ParametrosConsultaVO, ArsdocService.consultaQuery runs the query, and the result rows become an
 * HTML table. That table is inserted into a template file in place of its marker line. The query
 * result and several parameter values are left in the HTTP session, where ArsdocGetServlet reads
 * them when a row link is followed. Each cell links to that servlet, with cmd set to the row's
 * index in the stored result. A failed query does not abort the request; the configured error
 * message is put in the same template instead.
 */
package cl.solnoria.ondemandconnector.servlet;

import cl.solnoria.arsdoc.common.AppConfig;
import cl.solnoria.arsdoc.serv.ArsdocService;
import cl.solnoria.arsdoc.vo.FilaVO;
import cl.solnoria.arsdoc.vo.IndiceVO;
import cl.solnoria.arsdoc.vo.ParametrosConsultaVO;
import cl.solnoria.ondemandconnector.util.ArsdocUtils;

import com.schema.util.FileSettings;
import com.schema.util.StringTokenizerUtils;
import com.schema.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ArsdocQueryServlet extends HttpServlet {

    static Logger logger = Logger.getLogger(ArsdocQueryServlet.class);

    /**
     * Target of every cell link. The href is relative, so the browser resolves it against this
     * servlet's own URL path.
     */
    public static final String NOMBRE_SERVLET = "ArsdocGetServlet";
    /**
     * Each template line is compared with equals against the whole constant, so the marker must
     * stand alone on its line, with no surrounding whitespace, to be replaced.
     */
    public static final String CLAVE = "<!---AOI# Marker--->";
    /**
     * Placeholder inside the msg-maxHits setting text that is replaced by the requested hit limit.
     */
    public static final String MAXHITS = "_maxHits";

    /**
     * Processes requests for both HTTP
     * <code>GET</code> and
     * <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

        // The content type with its charset is set before getWriter, so the writer encodes the
        // page as UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();

        String htmlFile= null;
        String displayNameFolder= null;

        Map reqParam = new HashMap(request.getParameterMap());
        ArsdocService arsdoc = new ArsdocService();//Objeto de Arsdoc
        HttpSession sesionHttp = request.getSession(false);

        // An existing session is reused, otherwise one is created; the query result and parameters
        // stored later must live in it for ArsdocGetServlet.
        if (sesionHttp == null) {
            sesionHttp = request.getSession(true);
        }

        ParametrosConsultaVO parametros = new ParametrosConsultaVO();
        htmlFile= ArsdocUtils.arrayToString((String[])reqParam.get("_html"));

        // _folder may carry a folder and a display label separated by a colon: "F01:Invoices"
        // queries F01 and shows "Invoices" as the heading. With more than two tokens, the first
        // and last are used. Without a colon, the whole value serves as both folder and label.
        StringTokenizerUtils nameFolderToken = new StringTokenizerUtils(ArsdocUtils.arrayToString((String[])reqParam.get("_folder")), ":");
        if (nameFolderToken.getTokensCount() > 1) {
            parametros.setFolder(nameFolderToken.getFirstToken());
            displayNameFolder= nameFolderToken.getLastToken();
        } else {
            parametros.setFolder(ArsdocUtils.arrayToString((String[])reqParam.get("_folder")));
            displayNameFolder= ArsdocUtils.arrayToString((String[])reqParam.get("_folder"));
        }

        // The same max hits value is shown again in the truncation notice when the service reports
        // that the limit was reached.
        parametros.setMaxHits(ArsdocUtils.arrayToLong((String[])reqParam.get("_max_hits")));

        String preName= null;
        // A failure while reading the parameter is swallowed, so preName stays null and the
        // additional-field block below is skipped.
        try{
            preName = ArsdocUtils.arrayToString((String[])reqParam.get("_nameAdditionalField"));
        }catch(Exception e1){}

        logger.debug(new StringBuffer("_nameAdditionalField: ").append(preName).toString());

        // The additional-field settings apply only when a non-empty name is given. The date is
        // read with the pattern ddMMyyyy (day, month and four-digit year, without separators), and
        // the application group is a comma-separated list.
        if(preName!=null && !preName.equals("")){

            parametros.setNameAdditionalField(ArsdocUtils.arrayToString((String[])reqParam.get("_nameAdditionalField")));
            parametros.setDateAdditionalField(ArsdocUtils.arrayToDate((String[])reqParam.get("_dateAdditionalField"), "ddMMyyyy"));
            StringTokenizerUtils groupToken = new StringTokenizerUtils(ArsdocUtils.arrayToString((String[])reqParam.get("_applicationGroup")), ",");
            parametros.setApplicationGroup(ArsdocUtils.arrayToList(groupToken.getTokens()));
            parametros.setNameComparedField(ArsdocUtils.arrayToString((String[])reqParam.get("_nameComparedField")));
            // Only the first two groups are copied into the session; they are written again, or
            // removed, after the page is sent.
            if(parametros.getApplicationGroup().size()>1){
                sesionHttp.setAttribute("application1", parametros.getApplicationGroup().get(0));
                sesionHttp.setAttribute("application2", parametros.getApplicationGroup().get(1));
            }
        }

        // Each comma-separated parameter below is split into tokens and handed to ArsdocUtils,
        // which decides how the tokens become map keys and values.
        StringTokenizerUtils sortFieldsToken = new StringTokenizerUtils(ArsdocUtils.arrayToString((String[])reqParam.get("_sort_field_order")), ",");
        parametros.setSortFieldOrder(ArsdocUtils.arrayToLinkedMap(sortFieldsToken.getTokens()));

        StringTokenizerUtils dataTypesToken = new StringTokenizerUtils(ArsdocUtils.arrayToString((String[])reqParam.get("_dataTypes")), ",");
        parametros.setTipoDatos(ArsdocUtils.arrayToMap(dataTypesToken.getTokens()));

        StringTokenizerUtils operTypesToken = new StringTokenizerUtils(ArsdocUtils.arrayToString((String[])reqParam.get("_sqlOperators")), ",");
        parametros.setTipoOperacion(ArsdocUtils.arrayToMap(operTypesToken.getTokens()));

        StringTokenizerUtils dateFormatsToken = new StringTokenizerUtils(ArsdocUtils.arrayToString((String[])reqParam.get("_dateFormats")), ",");
        parametros.setFormatos(ArsdocUtils.arrayToMap(dateFormatsToken.getTokens()));

        StringTokenizerUtils displayFieldsToken = new StringTokenizerUtils(ArsdocUtils.arrayToString((String[])reqParam.get("_display_fields")), ",");
        Map displayFields = ArsdocUtils.arrayToMap(displayFieldsToken.getTokens());

        String excludedField= null;
        try {
            excludedField= ArsdocUtils.arrayToString((String[])reqParam.get("_excludedFieldsInGet"));
        }catch(Exception e1){}

        logger.debug(new StringBuffer("_excludedFieldsInGet: ").append(excludedField).toString());

        if(excludedField!=null && !excludedField.equals("")){
            StringTokenizerUtils excludedFieldsInGetToken = new StringTokenizerUtils(ArsdocUtils.arrayToString((String[])reqParam.get("_excludedFieldsInGet")), ",");
            parametros.setExcludedFieldsInGet(ArsdocUtils.arrayToList(excludedFieldsInGetToken.getTokens()));
        }

        // Alignment starts from defaults derived from the data types. Entries from
        // _alignDisplayFields then overwrite keys with the same name, so an explicit alignment
        // wins over the type default.
        Map alignFields = ArsdocUtils.alignDefaul(parametros.getTipoDatos());
        if (reqParam.get("_alignDisplayFields") != null) {
            StringTokenizerUtils alignDisplayFieldsToken = new StringTokenizerUtils(ArsdocUtils.arrayToString((String[])reqParam.get("_alignDisplayFields")), ",");
            Map personalAlignFields = ArsdocUtils.arrayToMap(alignDisplayFieldsToken.getTokens());
            Iterator it = personalAlignFields.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                alignFields.put(e.getKey(), e.getValue());
            }
        }

        // The where conditions come from the full copied parameter map; toWhereMap decides which
        // entries count as filters.
        parametros.setParametrosWhere(ArsdocUtils.toWhereMap(reqParam));
        parametros.setSesionID(sesionHttp.getId());

        // Keys and labels are filled in one pass over the same map, so index i in both lists
        // refers to the same display field. Table column order follows this iteration order.
        ArrayList displayFieldsKey = new ArrayList();
        ArrayList displayFieldsEntry = new ArrayList();

        Iterator it = displayFields.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            displayFieldsKey.add(e.getKey());
            displayFieldsEntry.add(e.getValue());
        }

        // The flag records a failed query so the page shows msg-error instead of propagating the
        // exception.
        boolean flagException= false;
        IndiceVO respuesta= null;
        try {
            respuesta = arsdoc.consultaQuery(parametros);
            // "indice_filas" is the key ArsdocGetServlet reads. A failed query does not clear it,
            // so a previous result stays in the session.
            sesionHttp.setAttribute("indice_filas", respuesta);
        } catch (Exception ex) {
            logger.debug(ex.getMessage());
            logger.error("Arsdoc -> Excepción: ", ex);

            ex.printStackTrace();
            flagException= true;
        }

        try {
            String pagina= "";
            FilaVO cabecera;
            FilaVO fila;

            // Three outcomes are possible: the error message, the result table, or msg-no-data
            // when the service returned null without throwing.
            if(flagException){
                String msgError = FileSettings.getValue(AppConfig.getInstance().settingsFileName, "/application-settings/msg-error");
                pagina = new StringBuffer(String.valueOf(pagina)).append(msgError).toString();
            }else if (respuesta != null) {
                // Row 0 of the result holds the column names; data rows start at index 1.
                cabecera = respuesta.getFilas()[0];

                // For each display field in display order, this records the position of that
                // column in the header. The list later drives both the alignment lookup and the
                // selection of cell values.
                ArrayList indicesADesplegarOrdenados = new ArrayList();
                for (int i = 0; i < displayFieldsKey.size(); i++) {
                    String columnName = (String)displayFieldsKey.get(i);
                    indicesADesplegarOrdenados.add(new Integer(ArsdocUtils.getIndexColumn(columnName, cabecera)));
                }

                String[] alignColumn = ArsdocUtils.getAlignColumns(indicesADesplegarOrdenados, cabecera.getColumnas(), alignFields);

                pagina = new StringBuffer(String.valueOf(pagina)).append("<h3 align='center'>").toString();
                // The folder label comes from the request and is HTML-escaped; the raw header
                // names and cell values further down are appended as returned.
                pagina = new StringBuffer(String.valueOf(pagina)).append(ArsdocUtils.escapeHtml(displayNameFolder)).toString();
                pagina = new StringBuffer(String.valueOf(pagina)).append("</h3>").toString();

                // Example: a msg-maxHits of "showing first _maxHits" with a max hits of 200
                // renders as "(showing first 200)".
                if (respuesta.isMaxHitsTrunco()) {
                    String msgMaxHits= FileSettings.getValue(AppConfig.getInstance().settingsFileName, "/application-settings/msg-maxHits");
                    pagina= new StringBuffer(String.valueOf(pagina)).append("<h5 align='center'>").toString();
                    pagina= new StringBuffer(String.valueOf(pagina)).append("(").append(StringUtils.replaceAll(msgMaxHits, MAXHITS, String.valueOf(parametros.getMaxHits()))).append(")").toString();
                    pagina= new StringBuffer(String.valueOf(pagina)).append("</h5>").toString();
                }

                pagina = new StringBuffer(String.valueOf(pagina)).append("<table border=1>").toString();
                pagina = new StringBuffer(String.valueOf(pagina)).append("<tr>").toString();

                // With display fields configured, each header uses the field's label and falls
                // back to the field key when the label is null. Without them, every header column
                // is shown under its raw name.
                if (displayFields.size() != 0) {
                    for (int i = 0; i < displayFieldsEntry.size(); i++) {
                        String displayHeader = (displayFieldsEntry.get(i) != null) ? (String)displayFieldsEntry.get(i) : (String)displayFieldsKey.get(i);
                        pagina = new StringBuffer(String.valueOf(pagina)).append("<th align='center'>").toString();
                        pagina = new StringBuffer(String.valueOf(pagina)).append(ArsdocUtils.escapeHtml(displayHeader)).toString();
                        pagina = new StringBuffer(String.valueOf(pagina)).append("</th>").toString();
                    }
                } else {
                    for (int i = 0; i < cabecera.getColumnas().length; i++) {
                        pagina = new StringBuffer(String.valueOf(pagina)).append("<th align='center'>").toString();
                        pagina = new StringBuffer(String.valueOf(pagina)).append(cabecera.getColumnas()[i]).toString();
                        pagina = new StringBuffer(String.valueOf(pagina)).append("</th>").toString();
                    }
                }

                pagina = new StringBuffer(String.valueOf(pagina)).append("</tr>").toString();
                // i starts at 1 to skip the header row. It is also the cmd value in each link, and
                // ArsdocGetServlet uses cmd directly as an index into the same stored rows, so the
                // numbering must stay aligned with the session result.
                for (int i = 1; i < respuesta.getFilas().length; i++) {
                    fila = respuesta.getFilas()[i];
                    pagina = new StringBuffer(String.valueOf(pagina)).append("<tr>").toString();

                    if (displayFields.size() != 0) {
                        // getDataRow picks cell values by the computed header indices, so
                        // rowDisplay[j], alignColumn[j] and header j all describe the same field.
                        String[] rowDisplay = ArsdocUtils.getDataRow(indicesADesplegarOrdenados, fila.getColumnas());
                        for (int j = 0; j < rowDisplay.length; j++) {
                            // A null alignment or "left" gives left alignment; all three
                            // comparisons ignore case.
                            if (alignColumn[j] == null || alignColumn[j].equalsIgnoreCase("left")) {
                                pagina = new StringBuffer(String.valueOf(pagina)).append("<td align='left'>").toString();
                            } else if (alignColumn[j].equalsIgnoreCase("right")) {
                                pagina = new StringBuffer(String.valueOf(pagina)).append("<td align='right'>").toString();
                            } else if (alignColumn[j].equalsIgnoreCase("center")) {
                                pagina = new StringBuffer(String.valueOf(pagina)).append("<td align='center'>").toString();
                            }
                            pagina = new StringBuffer(String.valueOf(pagina)).append("<a href=\'").append(NOMBRE_SERVLET ).append("?").append("cmd=").append(i).append("'>").toString();
                            if (rowDisplay[j] != null) {
                                pagina = new StringBuffer(String.valueOf(pagina)).append(rowDisplay[j]).toString();
                            } else {
                                // A null cell is filled with a non-breaking space so the table
                                // cell and its link are not empty.
                                pagina = new StringBuffer(String.valueOf(pagina)).append("&nbsp").toString();
                            }
                            pagina = new StringBuffer(String.valueOf(pagina)).append("</a>").toString();
                            pagina = new StringBuffer(String.valueOf(pagina)).append("</td>").toString();
                        }
                    } else {
                        // Without display fields, every column of the row is shown, in header
                        // order.
                        for (int j = 0; j < fila.getColumnas().length; j++) {
                            if (alignColumn[j] == null || alignColumn[j].equalsIgnoreCase("left")) {
                                pagina = new StringBuffer(String.valueOf(pagina)).append("<td align='left'>").toString();
                            } else if (alignColumn[j].equalsIgnoreCase("right")) {
                                pagina = new StringBuffer(String.valueOf(pagina)).append("<td align='right'>").toString();
                            } else if (alignColumn[j].equalsIgnoreCase("center")) {
                                pagina = new StringBuffer(String.valueOf(pagina)).append("<td align='center'>").toString();
                            }
                            pagina = new StringBuffer(String.valueOf(pagina)).append("<a href=\'").append(NOMBRE_SERVLET ).append("?").append("cmd=").append(i).append("'>").toString();
                            if (fila.getColumnas()[j] != null) {
                                pagina = new StringBuffer(String.valueOf(pagina)).append(fila.getColumnas()[j]).toString();
                            } else {
                                pagina = new StringBuffer(String.valueOf(pagina)).append("&nbsp").toString();
                            }
                            pagina = new StringBuffer(String.valueOf(pagina)).append("</a>").toString();
                            pagina = new StringBuffer(String.valueOf(pagina)).append("</td>").toString();
                        }
                    }
                    pagina = new StringBuffer(String.valueOf(pagina)).append("</tr>").toString();
                }
                pagina = new StringBuffer(String.valueOf(pagina)).append("</table>").toString();
            }else if(!flagException){
                String noData= FileSettings.getValue(AppConfig.getInstance().settingsFileName, "/application-settings/msg-no-data");
                pagina = new StringBuffer(String.valueOf(pagina)).append("<h2>").append(noData).append("</h2>").toString();
            }

            // The settings file is loaded before dir-html is read. dir-html is concatenated
            // directly with _html, with no separator inserted, so it needs its own trailing
            // separator.
            AppConfig.getInstance().appInit("arau-settings-arsdoc.xml");
            String directorio= FileSettings.getValue(AppConfig.getInstance().settingsFileName, "/application-settings/dir-html");
            logger.debug(new StringBuffer("pagina: ").append(directorio).append(htmlFile).toString());
            logger.debug(new StringBuffer("flagException: ").append(flagException).toString());
            // archivoPlantilla refuses a template outside the configured directory. Its
            // FileNotFoundException, like any read error, propagates after the finally block
            // closes the writer. In that case the session values below are not updated, although
            // indice_filas already was.
            FileReader fr = new FileReader(archivoPlantilla(directorio, htmlFile));
            BufferedReader br = new BufferedReader(fr);
            String line;
            String paginaNueva="";
            // la línea marcadora de la plantilla se reemplaza por el contenido generado
            while ((line = br.readLine()) != null){
                // Lines are appended without line breaks, so the page is written as one line; only
                // an exact marker line is swapped for the generated content.
                if (line.equals(CLAVE)){
                    paginaNueva = new StringBuffer(String.valueOf(paginaNueva)).append(pagina).toString();
                }else{
                    paginaNueva = new StringBuffer(String.valueOf(paginaNueva)).append(line).toString();
                }
            }
            br.close();
            out.println(paginaNueva);
            // ArsdocGetServlet rebuilds its query from these attributes for the selected row. They
            // are overwritten on every successful render, so they always describe the most recent
            // query page.
            sesionHttp.setAttribute("folder", parametros.getFolder());
            sesionHttp.setAttribute("tipos_datos", parametros.getTipoDatos());
            sesionHttp.setAttribute("formatos", parametros.getFormatos());
            sesionHttp.setAttribute("nameAdditionalField", parametros.getNameAdditionalField());
            sesionHttp.setAttribute("excludedFieldsInGet", parametros.getExcludedFieldsInGet());
            // The application groups are kept only when an additional field is named and at least
            // two groups were given. Otherwise they are removed, so a later document request does
            // not reuse groups from an earlier query.
            if(parametros.getNameAdditionalField()!=null && parametros.getApplicationGroup().size()>1){
                sesionHttp.setAttribute("application1", parametros.getApplicationGroup().get(0));
                sesionHttp.setAttribute("application2", parametros.getApplicationGroup().get(1));
            }else{
                sesionHttp.removeAttribute("application1");
                sesionHttp.removeAttribute("application2");
            }
        } finally {
            // Closing in finally releases the writer even when reading the template fails.
            out.close();
        }
    }

    /**
     * Handles the HTTP
     * <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // GET and POST requests follow the same path through processRequest.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    public String getServletInfo() {
        return "Short description";
    }

    /**
     * Resolves the template as directorio followed by htmlFile, and accepts it only if its
     * canonical path lies under the directory part of directorio.
     */
    private static File archivoPlantilla(String directorio, String htmlFile) throws IOException {
        File archivo = new File(new StringBuffer(String.valueOf(directorio)).append(htmlFile).toString());
        // Appending "x" and taking the parent yields the directory part of directorio: both
        // "/srv/tpl/" and "/srv/tpl/pre_" give "/srv/tpl". Without any separator the parent is
        // null, and the current directory is used.
        File base = new File(new StringBuffer(String.valueOf(directorio)).append("x").toString()).getParentFile();
        if (base == null) {
            base = new File(".");
        }
        String rutaBase = base.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/srv/tplx/a.html" from passing the
        // prefix check against "/srv/tpl".
        if (!rutaBase.endsWith(File.separator)) {
            rutaBase = rutaBase + File.separator;
        }
        // An htmlFile such as "../other.html" canonicalizes outside the base directory, so the
        // method throws with the path as given.
        if (!archivo.getCanonicalPath().startsWith(rutaBase)) {
            throw new FileNotFoundException(archivo.getPath());
        }
        return archivo;
    }
}
