/*
 * Static helpers that turn request parameters, which arrive as String arrays, into strings,
 * numbers, dates, lists and maps, and that select and align the columns of tabular rows.
 * toWhereMap filters a parameter map and uses arrayToString to join the values it keeps.
 * getIndexColumn finds positions in a header row, and getDataRow and getAlignColumns reuse such an
 * index list for cell values and alignments. The only shared state is the debug logger.
 */
package cl.solnoria.ondemandconnector.util;

import cl.solnoria.arsdoc.vo.FilaVO;

import com.schema.util.StringTokenizerUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ArsdocUtils {
    /**
     * Shared by every method; it is used only for debug output.
     */
    static Logger logger = Logger.getLogger(ArsdocUtils.class); 
    public ArsdocUtils() {
    }

    /**
     * Joins the parts with no separator, so ["12","34"] gives "1234". A null array gives "".
     */
    public static String arrayToString(String[] array) {
        String valor = "";
        if(array != null) {
            for (int i = 0; i < array.length; i++) {
                valor = valor + array[i];
            }
            return valor;
        }
        return valor;
    }    
    
    
    public static long arrayToLong(String[] array) {
        // The text starts as "0", so a null or empty array parses to 0. A leading zero does not
        // change the value: ["12","3"] becomes "0123", which is 123. Non-digit parts make
        // Long.parseLong throw NumberFormatException.
        String valor = "0";
        if((array != null) && (array.length > 0)) {
            for (int i = 0; i < array.length; i++) {
                valor = valor + array[i];
            }              
        }       
        return Long.parseLong(valor);
    }  
    
    /**
     * Removes the control parameters and keeps every parameter whose first
     * value is not empty, joining its values into a single string.
     */
    public static Map toWhereMap(Map parametros) {
        Map where = new HashMap();
        String[] elemento;
        // These removals change the caller's map, not a copy, so the control keys are gone from it
        // after the call.
        parametros.remove("_max_hits");
        parametros.remove("_html");
        parametros.remove("_folder");
        parametros.remove("_display_fields");
        parametros.remove("_sort_field_order");
        parametros.remove("_dataTypes");
        parametros.remove("_sqlOperators");
        parametros.remove("_dateFormats");
        parametros.remove("_nameAdditionalField");
        parametros.remove("_dateAdditionalField");
        parametros.remove("_applicationGroup");
        parametros.remove("_nameComparedField");
        parametros.remove("_alignDisplayFields");        
        parametros.remove("_excludedFieldsInGet");
        parametros.remove("Submit");       
        
        for (Iterator it = parametros.entrySet().iterator(); it.hasNext();) { 
            Map.Entry entry = (Map.Entry)it.next();  
           // Each value must be a String[]; any other type throws ClassCastException here.
           elemento = (String[]) parametros.get(entry.getKey());
            logger.debug("execute --> parametros: " + elemento);
            logger.debug("execute --> parametros lenght: " + elemento.length);
            
            for (int i = 0; i < elemento.length; i++) {
                logger.debug("execute --> parametros2: " + elemento[i]);                
            }
            // For a kept entry such as {"a","b"}, the stored value is "ab".
            if((elemento != null) && (elemento.length != 0) && (!elemento[0].equals(""))) {
                where.put(entry.getKey(), arrayToString((String[])entry.getValue()));
            }
        }
        return where;
    }  
    
    
    /**
     * Builds a map from "key:value" elements; an element without ":" maps to itself.
     */
    public static Map arrayToMap(String[] elementos) {
        StringTokenizerUtils token;
        Map arrayMap = new LinkedHashMap();
        for (int i = 0; i < elementos.length; i++) {
            if(elementos[i].indexOf(":") < 0) {
                arrayMap.put(elementos[i], elementos[i]);
            } else {
            // Entries that contain ":" take their key from the first token and their value from
            // the last. A repeated key overwrites the earlier value but keeps its first position
            // in the LinkedHashMap.
            token = new StringTokenizerUtils(elementos[i], ":");
            arrayMap.put(token.getFirstToken(), token.getLastToken());
            }
        }
        return arrayMap;
    }
    
    /**
     * The parts are joined first, then parsed with the given pattern. A ParseException is only
     * logged, so a caller receives null for text that does not match.
     */
    public static Date arrayToDate(String[] array, String formato) {
        SimpleDateFormat format = new SimpleDateFormat(formato); 
        String valor = "";
        Date fecha = null;
        if(array != null) {
            for (int i = 0; i < array.length; i++) {
                valor = valor + array[i];
            }
        }
        
            try {
                fecha = format.parse(valor); // Java Date
            } catch (ParseException ex) {
                logger.debug("Arsdoc Utils Error: " + ex.getMessage());
            }             
                
        return fecha;
    }  
    
    
    /**
     * Unlike arrayToMap, this sends every element through the tokenizer, even one without ":".
     */
    public static Map arrayToLinkedMap(String[] elementos) {
        StringTokenizerUtils token;
        Map arrayMap = new LinkedHashMap();
        for (int i = 0; i < elementos.length; i++) {
            token = new StringTokenizerUtils(elementos[i], ":");
            arrayMap.put(token.getFirstToken(), token.getLastToken());
        }
        return arrayMap;
    }    
    
    /**
     * Keeps array order and duplicates. A null array throws NullPointerException.
     */
    public static List arrayToList(String[] elementos) {
        List lista = new LinkedList();
        for (int i = 0; i < elementos.length; i++) {
            lista.add(elementos[i]);
        }
        return lista;
    }        
    
    /**
     * Returns the position of the first exact, case-sensitive match, or -1 when the name is
     * absent.
     */
    public static int getIndexColumn(String columnName, FilaVO rowHeader){
        int index = -1;
        for (int i = 0; i < rowHeader.getColumnas().length; i++) {
            if(columnName.equals(rowHeader.getColumnas()[i])){
                index = i;
                break;    
            }            
        }
        return index;
    }      
    
    /**
     * Projects a row onto the given positions, which are stored as Integer. For example, indexes
     * [2,0] over ["a","b","c"] give ["c","a"].
     */
    public static String[] getDataRow(ArrayList indexesOrdenados, String[] row) {
         String[] respuesta = new String[indexesOrdenados.size()];
         for (int i = 0; i < indexesOrdenados.size(); i++) {
             respuesta[i] = row[((Integer)indexesOrdenados.get(i)).intValue()];
         }         
         return respuesta;
     }
     
     /**
      * Matches types case-insensitively: int gives right, string gives left and date gives center.
      * Any other type still keeps its key, but with a null alignment. Key order is preserved.
      */
     public static Map alignDefaul(Map dataTypes) {
         Map respuesta = new LinkedHashMap();
         for (Iterator it = dataTypes.entrySet().iterator(); it.hasNext();) { 
             Map.Entry entry = (Map.Entry)it.next();
               String dataType = (String) entry.getValue(); 
                 logger.debug("dataType: " + dataType); 
             String align = null;
                if(dataType.equalsIgnoreCase("int")){
                     align = "right";
                } else if(dataType.equalsIgnoreCase("string")){
                     align = "left";
                } else if(dataType.equalsIgnoreCase("date")){
                     align = "center";
                }
             logger.debug("align: " + align); 
             logger.debug("key: " + entry.getKey()); 
             respuesta.put(entry.getKey(), align);
         }
         return respuesta;
     }    
    
    /**
     * Works in two modes, depending on whether an index list is supplied.
     */
    public static String[] getAlignColumns(ArrayList indexesOrdenados, 
                                         String[] cabecera, 
                                         Map alignFields) {
         String[] respuesta;
         if(indexesOrdenados.size()>0){
        respuesta = new String[indexesOrdenados.size()];        
            for (int i = 0; i < indexesOrdenados.size(); i++) {
                // Each index selects a header name, and that name is looked up in alignFields. A
                // name missing from the map yields null in that slot.
                String key = cabecera[((Integer)indexesOrdenados.get(i)).intValue()];
                logger.debug("key: " + key); 
                logger.debug("align: " + alignFields.get(key)); 
                respuesta[i] = (String) alignFields.get(key);
            }        
            return respuesta;
        }else{
             // With no indexes, the result is every alignment in the map's iteration order, and
             // cabecera is ignored.
             respuesta = new String[alignFields.size()];      
            int i = 0;
            for (Iterator it = alignFields.entrySet().iterator(); it.hasNext();) { 
                Map.Entry entry = (Map.Entry)it.next();
                respuesta[i] = (String) entry.getValue();
                i++;
            }
        return respuesta;
        }
    }               

    /**
     * Escapes the characters that HTML reads as markup, for text written into a page.
     */
    public static String escapeHtml(String texto) {
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again: "<" becomes "&lt;", not "&amp;lt;".
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
