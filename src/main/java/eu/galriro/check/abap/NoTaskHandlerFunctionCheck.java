/*
 * Flags ABAP CALL FUNCTION statements whose called name is in a fixed set of forbidden task
 * handler functions. Five static sets, one per function group named in the check description, are
 * merged into ALL_THFB_FUNCTIONS once when the class loads, and only that merged set is ever
 * consulted. getXPathSelectionString limits the candidates to call statements, and processEntity
 * reads the start tokens of one statement, normalizes the name token and raises a finding on a
 * hit. Nothing but the constant sets is shared between statements, so they can be handled in any
 * order.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Checks for forbidden construct. */
@Check(name = "No use of task handler functions", description = "Task handler functions (" + "`FuGr THFB`, "
        + "`THFB2`, `THFB_ALV`, `THSCHED`, `THTX`" + ") should not be used.", groupName = "Bad practice", languages = {
                ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoTaskHandlerFunctionCheck extends EntityCheckBase {

    /** Forbidden functions from function group THFB. */
    private static final HashSet<String> THFB_FUNCTIONS = CollectionUtils.asHashSet("TH_ACTIVATE_USER_TRACE",
            "TH_ARFC_GET_QUOTAS", "TH_ARFC_LOCAL_RESOURCES", "TH_ARFC_REQUESTS", "TH_ARFC_SET_QUOTAS",
            "TH_CHANGE_PARAMETER", "TH_CHECK_GATEWAY", "TH_CONTEXT_ID_NAME", "TH_CPIC_INIT", "TH_CREATE_MODE",
            "TH_CREATE_WALL_ENTRY", "TH_CREATE_WALL_KEY", "TH_DEACTIVATE_USER_TRACE", "TH_DEBUG_REMOTE_WP",
            "TH_DEBUG_WP", "TH_DELETE_COLLECTOR_ARRAY", "TH_DELETE_MODE", "TH_DELETE_USER", "TH_DELETE_WALL_ENTRY",
            "TH_DEL_APPL_INFO", "TH_DISABLE_EXT_DEBUGGING", "TH_DISPLAY_UPDATE_DATA", "TH_DUMP_WP", "TH_ENVIRONMENT",
            "TH_ERR_GET", "TH_ERR_SET", "TH_EXEC_PROGRAM", "TH_EXPRESS_MAIL", "TH_FIND_WALL_ENTRY",
            "TH_GET_ACTIVE_SERVER", "TH_GET_APPCCA", "TH_GET_APPL_INFO", "TH_GET_CONTEXT_ID", "TH_GET_DEBUG_INFO",
            "TH_GET_KERNEL_STATISTIC", "TH_GET_LOCAL_TABNAME", "TH_GET_OWN_WP_NO", "TH_GET_PLUGIN_INFO",
            "TH_GET_PROFILE_VALUE", "TH_GET_SAP_CPIC_RC", "TH_GET_SESSION_ID", "TH_GET_VB_RC", "TH_GET_VIRT_SERVER",
            "TH_GET_W3C_CONTEXT_ID", "TH_GET_WPCA", "TH_GET_WP_TRACE", "TH_GREP", "TH_INIT_COLLECTOR_ARRAY",
            "TH_IN_UPDATE_TASK", "TH_LONG_USR_INFO", "TH_MK_INTERVAL_TREE", "TH_MODIFY_WALL_ENTRY", "TH_PLUGINS_ACTIVE",
            "TH_POPUP", "TH_PREPARE_EXT_DEBUGGING", "TH_QRFC_REQUESTS", "TH_QUERY_WP_TRACE", "TH_READ_ENQ_NAME",
            "TH_READ_KERNEL_STATISTIC", "TH_READ_USER_TRACE", "TH_READ_WALL_ENTRY", "TH_REDISPATCH",
            "TH_REMOTE_TRANSACTION", "TH_REMOTE_USER_LIST", "TH_REORG_VB", "TH_REQUEST_QUEUE", "TH_RESET_DEBUGGING",
            "TH_RESET_NI_BUFFER", "TH_RESET_NO_BUFFER", "TH_RESET_TRACE", "TH_SAPREL", "TH_SAPREL2", "TH_SAPREL3",
            "TH_SAP_LOGIN", "TH_SAVE_W3C_CONTEXT_ID", "TH_SELECT_SERVER", "TH_SEND_ADM_MESS", "TH_SERVER_LIST",
            "TH_SERVER_STATE", "TH_SERVER_TYPE", "TH_SET_APPL_INFO", "TH_SET_CPIC_SECURITY", "TH_SET_SESSION_ID",
            "TH_SET_WP_TRACE", "TH_SHOW_COMM_ADM", "TH_SHOW_COMM_ADM_DETAILS", "TH_START_EXT_DEBUGGING",
            "TH_START_V2", "TH_STOP_EXT_DEBUGGING", "TH_STOP_WP", "TH_SWITCH_KERNEL_STATISTIC",
            "TH_SYSTEMWIDE_USER_LIST", "TH_SYSTEMWIDE_WPINFO", "TH_USER_INFO", "TH_USER_LIST", "TH_VB_FUNCTION",
            "TH_WALL_ENTRY_EXISTS", "TH_WPINFO", "TH_WP_DETAIL_INFO");

    /** Forbidden functions from function group THFB2. */
    private static final HashSet<String> THFB2_FUNCTIONS = CollectionUtils.asHashSet("THVBCHECKACTIVE",
            "TH_ACTIVATE_RESOURCE_CHECK", "TH_ADD_JAVA_DELEGATION", "TH_ADD_JAVA_DELIGATION",
            "TH_ARFC_CHECK_RESOURCES", "TH_CHECK_RFC_DEST_FOR_RKS", "TH_CLEAR_CLIENT_ID_TRC_FLAGS",
            "TH_COMPARE_CONTEXT_ID", "TH_COUNT_WPS", "TH_CREATE_FOREIGN_MODE", "TH_CREATE_MODE_FOR_SWO_ASYNC",
            "TH_DEACTIVATE_RESOURCE_CHECK", "TH_DOWNLOAD_BINFILE", "TH_DOWNLOAD_TEXTFILE", "TH_DUMP_ABAP_STACK",
            "TH_DUMP_CHECK", "TH_DUMP_CONVERT", "TH_DUMP_INFO", "TH_DUMP_SERVER_STATUS", "TH_GET_CLIENT_ID",
            "TH_GET_CLIENT_ID_NETDATA", "TH_GET_CLIENT_ID_TRC_FLAGS", "TH_GET_DPTIMETAB", "TH_GET_J2EE_ADM",
            "TH_GET_PARAMETER", "TH_GET_REMOTE_DEBUG_KEY", "TH_GET_SECURITY_CONTEXT_REF", "TH_GET_START_TIME",
            "TH_GET_START_TIME2", "TH_GET_TRANSACTION_ID", "TH_GET_VBKEY", "TH_GET_VBREQUEST_STATUS",
            "TH_GET_VB_STATE", "TH_GET_VIRT_HOST", "TH_GET_VIRT_HOST_DATA", "TH_HANDLE_ACL_FILE",
            "TH_PREPARE_EXT_DEBUGGING2", "TH_REMOVE_JAVA_DELEGATION", "TH_REMOVE_JAVA_DELIGATION",
            "TH_REQUEST_QUEUE_AD", "TH_RESET_EXT_DEBUGGING", "TH_SAPREL4", "TH_SET_AUTO_LOGOUT",
            "TH_SET_CLIENT_ID_FROM_NET_DATA", "TH_SET_CLIENT_ID_TRC_FLAGS", "TH_SET_DPTIMETAB", "TH_SHOW_USR_DETAILS",
            "TH_START_ARFC", "TH_START_ARFCII", "TH_START_ARFCIII", "TH_SYSTEMWIDE_WPINFO_RFC",
            "TH_SYSTEMWIDE_WPINFO_RFC2", "TH_USER_LIST_AD", "TH_USR_SAP_TRC_GET", "TH_USR_SAP_TRC_SET",
            "TH_WP_DETAIL_INFO64", "TH_WRITE_TRACE");

    /** Forbidden functions from function group THFB_ALV. */
    private static final HashSet<String> THFB_ALV_FUNCTIONS = CollectionUtils.asHashSet("TH_DISPLAY_SM04_ENTRY",
            "TH_DISPLAY_UPDATE_DATA_ALV");

    /** Forbidden functions from function group THSCHED. */
    private static final HashSet<String> THFB_SCHED_FUNCTIONS = CollectionUtils.asHashSet("SCHED_CONFIGURE_STATISTIC",
            "SCHED_GET_STATISTIC", "SCHED_LIST_DEL_FUNCS", "SCHED_LIST_REG_FUNCS");

    /** Forbidden functions from function group THTX. */
    private static final HashSet<String> THFB_TX_FUNCTIONS = CollectionUtils.asHashSet("TH_TX_ABORT", "TH_TX_COMMIT",
            "TH_TX_PREPARE", "TH_TX_TRANS_ID");

    /** All forbidden functions. */
    private static final HashSet<String> ALL_THFB_FUNCTIONS = CollectionUtils.unionSet(THFB_FUNCTIONS,
            THFB2_FUNCTIONS, THFB_ALV_FUNCTIONS, THFB_SCHED_FUNCTIONS, THFB_TX_FUNCTIONS);

    @Override
    protected String getXPathSelectionString() {
        // Matches every STATEMENT node whose subtype is call; the keyword test in processEntity
        // then keeps only those that begin with CALL FUNCTION.
        return "//STATEMENT[subtype('call')]";
    }

    // Reports at most one finding per statement, attached to the whole statement entity rather
    // than to the name token.
    @Override
    protected void processEntity(ShallowEntity call) throws CheckException {
        // Only the statement's own start tokens are read, and the check expects them in the order
        // CALL, FUNCTION, name, followed by any further additions.
        List<IToken> tokens = call.ownStartTokens();
        // At least three tokens are required because the name is read at index 2, so a bare CALL
        // FUNCTION, or a statement that does not open with the CALL FUNCTION pair, is skipped
        // without a finding.
        if (tokens.size() < 3 || !TokenStreamUtils.startsWith(tokens, ETokenType.CALL, ETokenType.FUNCTION)) {
            return;
        }

        // The name token is taken as written; the quotes of a literal are dropped for matching,
        // and a dynamic name held in a variable never matches the set.
        IToken functionToken = tokens.get(2);
        // The raw text is kept so the finding shows the name exactly as written, with its quotes
        // and case.
        String functionName = functionToken.getText();
        // The set holds upper-case names without quotes, so one leading and one trailing
        // apostrophe are stripped and the rest is upper-cased before lookup. For example,
        // 'th_popup' becomes TH_POPUP and is found. Only apostrophes at the very ends are removed,
        // so any other quote characters stay part of the name and prevent a match.
        if (ALL_THFB_FUNCTIONS.contains(functionName.replaceAll("^'|'$", "").toUpperCase())) {
            // The message embeds the unmodified text, e.g. Found use of task handler function
            // `'TH_POPUP'` which is forbidden. when the call used a literal.
            createFinding("Found use of task handler function `" + functionName + "` which is forbidden.", call);
        }
    }
}
