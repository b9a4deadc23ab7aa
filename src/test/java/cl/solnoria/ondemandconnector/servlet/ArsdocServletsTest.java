/*
 * Starts Jetty on a free loopback port with the webapp in src/main/webapp, then drives the query
 * and get servlets over HTTP as a browser would. buscar posts a base search form with per-test
 * changes and returns the page; pide opens a connection, posting when given a body; texto reads
 * the response. Each test gets a fresh cookie manager, so its session starts empty and a get
 * refers to the hits of that test's last search. Expected documents are read straight from the
 * stub data directory.
 */
package cl.solnoria.ondemandconnector.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives both servlets over HTTP, through the real web.xml, settings file and stubs/arsdoc.
 */
public class ArsdocServletsTest {

    /**
     * The base search form: folder id and title, display fields with labels, types, query
     * operators and date patterns, but no criteria, which each test adds.
     */
    private static final String[] FORMULARIO = {
        "_folder", "EstadosCuenta:Estados de Cuenta", "_html", "resultado.html", "_max_hits", "20",
        "_display_fields", "cuenta:Cuenta,fecha:Fecha,monto:Monto", "_sort_field_order", "fecha:desc",
        "_dataTypes", "cuenta:string,nombre:string,fecha:date,monto:int",
        "_sqlOperators", "nombre:LIKE,fecha:>=,monto:>=", "_dateFormats", "fecha:yyyy-MM-dd", "Submit", "Buscar"};
    /**
     * Extra fields for the added Grupo column: its alignment, the split date, the two groups in
     * order and the date field compared against the split.
     */
    private static final String[] DOS_GRUPOS = {
        "_display_fields", "cuenta:Cuenta,fecha:Fecha,Grupo:Grupo", "_alignDisplayFields", "Grupo:center",
        "_nameAdditionalField", "Grupo", "_dateAdditionalField", "01012026",
        "_applicationGroup", "EC2025,EC2026", "_nameComparedField", "fecha"};
    private static final String MSG_ERROR = "No fue posible completar la consulta. Intente nuevamente.";

    private static Server server;
    private static String base;

    @BeforeClass
    public static void arranca() throws Exception {
        // Port 0 lets the system pick a free port; getURI below gives the actual address.
        server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        base = server.getURI().toString();
    }

    @AfterClass
    public static void detiene() throws Exception {
        server.stop();
    }

    @Before
    public void nuevaSesion() {
        // Installed before each test, so cookies, and with them the server session, never carry
        // over between tests.
        CookieHandler.setDefault(new CookieManager());
    }

    @Test
    public void buscaEnLaCarpeta() throws IOException {
        // LIKE on nombre and >= on monto leave two hits, newest first through the fecha:desc sort.
        String pagina = buscar(new String[] {"nombre", "%Perez%", "monto", "160000"});
        assertTrue(pagina.startsWith("<html><head><meta charset=\"UTF-8\"><title>Consulta de documentos</title>"));
        assertTrue(pagina.contains("<h3 align='center'>Estados de Cuenta</h3><table border=1><tr><th align='center'>Cuenta</th>"
            + "<th align='center'>Fecha</th><th align='center'>Monto</th></tr>"));
        // Every cell of a row links to the get servlet with that row's number; dates are centred
        // and ints right-aligned by type.
        int primera = pagina.indexOf("<td align='center'><a href='ArsdocGetServlet?cmd=1'>2026-03-31</a></td>"
            + "<td align='right'><a href='ArsdocGetServlet?cmd=1'>190000</a></td>");
        int segunda = pagina.indexOf("<td align='center'><a href='ArsdocGetServlet?cmd=2'>2025-09-30</a></td>");
        assertTrue(pagina, primera > 0 && segunda > primera);
        // Splitting on <tr> yields one piece more than there are rows: 3 rows are the header and
        // two hits.
        assertEquals(3, pagina.split("<tr>").length - 1);

        // names from the form are written as text, and a field with no type or alignment goes left
        pagina = buscar(new String[] {"_folder", "EstadosCuenta:Cuentas & Saldos", "_display_fields", "cuenta:Cuenta <CC>,nombre:Titular",
            "_dataTypes", "cuenta:string", "cuenta", "CC-1004"});
        // The & and <CC> from the form appear escaped as &amp; and &lt;CC&gt;.
        assertTrue(pagina, pagina.contains("<h3 align='center'>Cuentas &amp; Saldos</h3><table border=1><tr><th align='center'>Cuenta &lt;CC&gt;</th>"
            + "<th align='center'>Titular</th></tr><tr><td align='left'><a href='ArsdocGetServlet?cmd=1'>CC-1004</a></td>"
            + "<td align='left'><a href='ArsdocGetServlet?cmd=1'>Ana O'Higgins</a></td></tr></table>"));
    }

    @Test
    public void recuperaElDocumento() throws IOException {
        // no session yet: the error page, not a server error
        assertTrue(texto(pide("ArsdocGetServlet?cmd=1", null)).contains(MSG_ERROR));
        // The search fills the session, and cmd=1 then names its first hit.
        buscar(new String[] {"cuenta", "CC-1004"});
        HttpURLConnection get = pide("ArsdocGetServlet?cmd=1", null);
        // The content type comes from the settings, not from the file.
        assertEquals("text/plain", get.getContentType());
        assertArrayEquals(documento("EC2026/CC-1004-2026-06.txt"), get.getInputStream().readAllBytes());
    }

    @Test
    public void buscaEnDosGruposDeAplicacion() throws IOException {
        String pagina = buscar(concatena(DOS_GRUPOS, new String[] {"cuenta", "CC-1002"}));
        assertTrue(pagina.contains("<th align='center'>Grupo</th>"));
        assertTrue(pagina, pagina.contains("<a href='ArsdocGetServlet?cmd=1'>2026-03-31</a></td><td align='center'><a href='ArsdocGetServlet?cmd=1'>EC2026</a>"));
        assertTrue(pagina, pagina.contains("<a href='ArsdocGetServlet?cmd=2'>2025-06-30</a></td><td align='center'><a href='ArsdocGetServlet?cmd=2'>EC2025</a>"));
        // cmd=2 is the 2025 hit, fetched from EC2025.
        assertArrayEquals(documento("EC2025/CC-1002-2025-06.txt"), pide("ArsdocGetServlet?cmd=2", null).getInputStream().readAllBytes());

        // split at a date that puts the 2025 hit in the wrong group: the retrieval asks that group and fails
        buscar(concatena(DOS_GRUPOS, new String[] {"cuenta", "CC-1002", "_dateAdditionalField", "01012020"}));
        assertTrue(texto(pide("ArsdocGetServlet?cmd=2", null)).contains(MSG_ERROR));

        // with one group, a hit before the date is named and retrieved with it
        pagina = buscar(concatena(DOS_GRUPOS, new String[] {"cuenta", "CC-1004", "_dateAdditionalField", "01012030", "_applicationGroup", "EC2026"}));
        // A single group is the first group, which hits before the split date take.
        assertTrue(pagina, pagina.contains("<a href='ArsdocGetServlet?cmd=1'>EC2026</a>"));
        assertArrayEquals(documento("EC2026/CC-1004-2026-06.txt"), pide("ArsdocGetServlet?cmd=1", null).getInputStream().readAllBytes());
    }

    @Test
    public void muestraLosMensajesDeLaConfiguracion() throws IOException {
        // No hit gives the no-documents message.
        assertTrue(buscar(new String[] {"cuenta", "CC-9999"}).contains("<h2>No se encontraron documentos.</h2>"));

        String truncada = buscar(new String[] {"_max_hits", "3"});
        assertTrue(truncada.contains("<h5 align='center'>(se muestran los primeros 3 documentos)</h5>"));
        // Three hits plus the header row.
        assertEquals(4, truncada.split("<tr>").length - 1);

        // A non-numeric value for the int field monto fails the query and shows the error page.
        assertTrue(buscar(new String[] {"monto", "mucho"}).contains("<body>" + MSG_ERROR));
        // An unknown folder makes arsdoc exit with an error.
        assertTrue(buscar(new String[] {"_folder", "NoExiste"}).contains("<body>" + MSG_ERROR));
    }

    /** Posts the search form, its fields changed or added by cambios (name, value, ...). */
    private static String buscar(String[] cambios) throws IOException {
        // Insertion order keeps the form's field order; a later pair with an existing name
        // replaces its value in place and new names are appended, so pairs must come in an even
        // count.
        Map campos = new LinkedHashMap();
        String[] todos = concatena(FORMULARIO, cambios);
        for (int i = 0; i < todos.length; i += 2) {
            campos.put(todos[i], todos[i + 1]);
        }
        StringBuffer cuerpo = new StringBuffer();
        for (Iterator it = campos.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Names and values are URL-encoded, so %, & and spaces arrive literally.
            cuerpo.append(cuerpo.length() == 0 ? "" : "&").append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
            cuerpo.append("=").append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
        }
        return texto(pide("ArsdocQueryServlet", cuerpo.toString()));
    }

    private static HttpURLConnection pide(String ruta, String cuerpo) throws IOException {
        HttpURLConnection conexion = (HttpURLConnection) new URL(base + ruta).openConnection();
        // Writing a body turns the request into a POST; without one it is a GET.
        if (cuerpo != null) {
            conexion.setDoOutput(true);
            conexion.getOutputStream().write(cuerpo.getBytes(StandardCharsets.UTF_8));
        }
        return conexion;
    }

    private static String texto(HttpURLConnection conexion) throws IOException {
        // getInputStream throws on an HTTP error status, so pages checked through here must come
        // with a success status.
        return new String(conexion.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static byte[] documento(String nombre) throws IOException {
        // Relative to the working directory: the stub's data for the EstadosCuenta folder.
        return Files.readAllBytes(Paths.get("stubs/data/EstadosCuenta", nombre));
    }

    private static String[] concatena(String[] a, String[] b) {
        // Returns a new array of a followed by b.
        String[] todos = new String[a.length + b.length];
        System.arraycopy(a, 0, todos, 0, a.length);
        System.arraycopy(b, 0, todos, a.length, b.length);
        return todos;
    }
}
