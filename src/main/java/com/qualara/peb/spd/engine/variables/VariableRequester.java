package com.qualara.peb.spd.engine.variables;

import com.qualara.capabilities.service.ServiceServices;
import com.qualara.pev.Metadata;
import com.qualara.pev.schema.MetadataQuery;
import com.qualara.pev.schema.PevMetaDataType;
import com.qualara.pev.schema.QualifierMetaType;
import com.qualara.pev.schema.VariableMetaType;
import com.qualara.pev.schema.types.MeasurementLevel;
import com.qualara.pev.schema.types.PevDataType;
import com.qualara.pev.ws.axis.PevServicesLocator;
import com.qualara.security.token.SecurityToken;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.xml.rpc.ServiceException;

import org.apache.log4j.Logger;

public class VariableRequester {
    private static Logger c_logger = Logger.getLogger(VariableRequester.class);
    /**
     * Prefix only. The security token key is appended, so each token gets its own cache within a
     * session.
     */
    private static final String VARIABLE_CACHE = "spd_variable_metadata_cache";

    /**
     * Retrieve variable metadata.
     * Pass in the session to retrieve/cache dataset-to-metadata mappings.
     * Pass in a null session for regression testing to use pre-defined map.
     * Pass in the datasetURI of the metadata to return from the cache.
     *
     * @param session calling thread's http session
     * @param secTok security token
     * @param datasetURI dataset URI which matches metadata to retrieve
     * @return array of metadata items
     * @throws Exception
     */
    public static QualifierMetaType[] getAllVariables(HttpSession session,
            SecurityToken secTok, String datasetURI)
    throws Exception {
        // With no session, the fixed generated data is returned. secTok and datasetURI are not
        // used and no service call is made.
        if (session == null) {
            return generateDummyData();
        }

        // Create the session-persisted cache of access-point-specific maps.
        // Keys are security tokens, values are dataset URI maps.
        String cacheKey = VARIABLE_CACHE + secTok.getKey();
        // The unchecked cast requires the attribute under this key to hold only this map type.
        // secTok must be non-null on this path.
        Hashtable<String, QualifierMetaType[]> cache =
                (Hashtable<String, QualifierMetaType[]>)session.getAttribute(cacheKey);
        if (cache == null) {
            cache = new Hashtable<String, QualifierMetaType[]>();
            session.setAttribute(cacheKey, cache);
        }

        // Retrieve metadata for the dataset specified by the pertinent ouput object..
        QualifierMetaType[] qualList = null;
    
        // Hashtable rejects null keys, so a null datasetURI throws here. Nothing in this class
        // evicts entries, so a dataset's metadata is fetched once per session and token.
        qualList = cache.get(datasetURI);

        if (qualList == null) {
            long start = System.currentTimeMillis();

            Metadata service = getService();
            // Security must be applied to the stub before the call below.
            secTok.updateServiceSecurity(service);

            MetadataQuery query = new MetadataQuery();
            query.setLocation(datasetURI);

            PevMetaDataType metadata = service.getVariableMetadata(query);
            qualList = metadata.getQualifier();
            // Hashtable also rejects null values, so a null qualifier array from the service
            // throws here instead of being cached.
            cache.put(datasetURI, qualList);

            // Time is logged only on a cache miss, covering the lookup, the service call and
            // caching.
            if (c_logger.isInfoEnabled()) {
                c_logger.info("Retrieving metadata for " + datasetURI +
                        " took " + (System.currentTimeMillis() - start) + " milliseconds.");
            }
        }

        return qualList;
    }

    /**
     * Retrieves a VariableList instance containing all variable data for
     * the specified table (qualifier).
     *
     * @param session http session (used for prior metadata caching)
     * @param secTok caller's security token
     * @param datasetURI dataset containing target table
     * @param tableName table containing variables to return
     * @return variable list for the specified table, or null if not found.
     * @throws Exception
     */
    public static VariableList getVariableList(HttpSession session,
            SecurityToken secTok, String datasetURI, String tableName)
    throws Exception {
        QualifierMetaType[] qualList = getAllVariables(session, secTok, datasetURI);
        VariableList result = null;

        // Not processing advanced filtering or metadata for multiple tables.
        // Select the first table that matches the name or has no name
        // (any table if no name was requested).

        for (int i = 0; i < qualList.length; i++) {
            // A null tableName, or an unnamed qualifier, matches. Names compare
            // case-insensitively, and the first match in the service's order wins.
            if (tableName == null ||
                    qualList[i].getName() == null ||
                    tableName.equalsIgnoreCase(qualList[i].getName())) {
                result = new VariableList(qualList[i].getVariableMetaData());
                break;
            }
        }

        // An empty qualifier array also ends here. Callers get null and must check for it.
        if (result == null) {
            c_logger.warn("Table " + tableName + " not found in " + datasetURI + ".");
        }

        return result;
    }

    static Metadata getService() throws ServiceException, MalformedURLException {
        PevServicesLocator locator = new PevServicesLocator();

        // The endpoint URL is looked up, and a new locator made, on every call.
        URL aURL = ServiceServices.getURL("pev/MetadataEndpointId");
        return locator.getMetadata(aURL);
    }

    /**
     * Builds 12 variables by cycling each array with i modulo its length. For example, i = 4 gives
     * "VarA_5" with no display name (the fifth prefix is null), BOOLEAN and ORDINAL. So labels
     * fall back to names at i = 4 and 9.
     */
    static QualifierMetaType[] generateDummyData() {
        final PevDataType[] dataTypes = { PevDataType.DOUBLE, PevDataType.INTEGER,
                PevDataType.STRING, PevDataType.DATE, PevDataType.BOOLEAN,
                PevDataType.DAYTIME,PevDataType.DECIMAL, PevDataType.FLOAT,
                PevDataType.LONG, PevDataType.TIMESTAMP};                    
        final MeasurementLevel[] levels = { MeasurementLevel.NOMINAL, 
                MeasurementLevel.ORDINAL, MeasurementLevel.SCALE };
        final String[] namePrefix = { "VarA", "VarX", "VarM", "VarB" };
        final String[] displayPrefix = { "DspM", "DspB", "DspW", "DspA", null };
        
        final int MAX = 12;
        VariableMetaType[] varList = new VariableMetaType[MAX];

        for (int i = 0; i < MAX; i++) {
            varList[i] = new VariableMetaType();

            varList[i].setName(namePrefix[i % namePrefix.length] + "_" + (i + 1));
            if (displayPrefix[i % displayPrefix.length] != null) {
                varList[i].setDisplayName(displayPrefix[i % displayPrefix.length] + 
                        "_" + (i + 1));
            }
            varList[i].setDataType(dataTypes[i % dataTypes.length]);
            varList[i].setMeasurementLevel(levels[i % levels.length]); 
        }
    
        // The qualifier has no name, so getVariableList selects it for any table name.
        QualifierMetaType[] qualData = { new QualifierMetaType() };
        qualData[0].setVariableMetaData(varList);

        return qualData;
    }
}
