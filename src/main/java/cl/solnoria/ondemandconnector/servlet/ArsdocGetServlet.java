package cl.solnoria.ondemandconnector.servlet;

import cl.solnoria.arsdoc.common.AppConfig;
import cl.solnoria.arsdoc.serv.ArsdocService;
import cl.solnoria.arsdoc.vo.ArchivoGetVO;
import cl.solnoria.arsdoc.vo.FilaVO;
import cl.solnoria.arsdoc.vo.IndiceVO;
import cl.solnoria.arsdoc.vo.ParametrosConsultaVO;

import com.schema.util.FileSettings;
import com.schema.util.GeneralUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ArsdocGetServlet extends HttpServlet {

    static Logger logger = Logger.getLogger(ArsdocGetServlet.class);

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
        String cmd = GeneralUtil.getParameter(request, "cmd", null);

        ArsdocService arsdoc = new ArsdocService();
        try {
            HttpSession sesionHttp = request.getSession(false);

            IndiceVO indice = (IndiceVO) sesionHttp.getAttribute("indice_filas");
            Map filas = new HashMap();

            FilaVO cabecera = indice.getFilas()[0];
            FilaVO filaGet = indice.getFilas()[Integer.parseInt(cmd)];

            for (int i = 0; i < cabecera.getColumnas().length; i++) {
                filas.put(cabecera.getColumnas()[i], filaGet.getColumnas()[i]);
            }

            ArchivoGetVO archivo = null;
            ParametrosConsultaVO parametros = new ParametrosConsultaVO();
            parametros.setFolder((String) sesionHttp.getAttribute("folder"));
            parametros.setTipoDatos((Map) sesionHttp.getAttribute("tipos_datos"));
            parametros.setFormatos((Map) sesionHttp.getAttribute("formatos"));
            parametros.setNameAdditionalField((String) sesionHttp.getAttribute("nameAdditionalField"));
            parametros.setExcludedFieldsInGet((List) sesionHttp.getAttribute("excludedFieldsInGet"));
            String application1 = (String) sesionHttp.getAttribute("application1");
            String application2 = (String) sesionHttp.getAttribute("application2");
            List applicationGroup = new ArrayList();
            applicationGroup.add(application1);
            applicationGroup.add(application2);
            parametros.setApplicationGroup(applicationGroup);
            parametros.setSesionID(sesionHttp.getId());
            parametros.setParametrosWhere(filas);

            archivo = arsdoc.consultaGet(parametros);
            response.setContentType(archivo.getContentType());

            System.out.println(new StringBuffer(">>").append(archivo.getContentType()).toString());

            response.setContentLength(archivo.getArchivo().length);
            ServletOutputStream output = response.getOutputStream();
            output.write(archivo.getArchivo(), 0, archivo.getArchivo().length);
            output.flush();
            output.close();

        } catch (Exception ex) {
            if (response.isCommitted()) {
                // el documento ya empezó a enviarse: la página de error no cabe
                logger.error("Arsdoc -> Excepción: ", ex);
                return;
            }
            response.reset();
            String msgError = FileSettings.getValue(AppConfig.getInstance().settingsFileName, "/application-settings/msg-error");
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter out = response.getWriter();
            out.println("<html>");
            out.println("<head>");
            out.println("<title>Consulta Get</title>");
            out.println("</head>");
            out.println("<body>");
            out.println("<p>");
            out.println(msgError);
            out.println("</p>");
            out.println("</body>");
            out.println("</html>");

            logger.debug(ex.getMessage());
            logger.error("Arsdoc -> Excepción: ", ex);

            ex.printStackTrace();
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
}
