/*
 * Reads and writes print-footer settings rows in the printing_settings_footer table for either the
 * main database or the archive database. Two lazily created singletons each hold one Database
 * handle, chosen once in the constructor and used by every query on that object. Writes pass
 * through one shared parameter binder, and reads turn rows into objects through one row mapper, so
 * column order is defined in one place for each direction. Removal only sets is_deleted, and reads
 * filter on that flag. Every SQL error is logged and swallowed, so callers get an empty list,
 * null, -1 or false instead.
 */
package caltaren.zabus.dao;

import caltaren.zabus.utils.logging.Log;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Klasa odpowiedzialna za komunikację z bazą danych dotyczącą ustawień stopki
 * do wydruków.
 *
 */
public class PrintingFooterSettingsController {

    private static final Logger logger = Log.getLogger();
    /**
     * Cached main-database controller, created on the first getInstance call and reused
     * afterwards.
     */
    private static PrintingFooterSettingsController instance = null;
    /**
     * Cached archive-database controller, kept separate from the main instance so each one keeps
     * its own connection source.
     */
    private static PrintingFooterSettingsController archInstance = null;
    /**
     * Database every query of this object goes to; fixed by the constructor and never reassigned
     * in this class.
     */
    protected Database dbInstance = null;

    /**
     * The single parameter is bound to false by getListFull, so only rows that are not
     * soft-deleted come back.
     */
    private final String GET_PRINTING_SETTINGS_FOOTER_LIST_QUERY
            = "SELECT * FROM printing_settings_footer WHERE is_deleted = ?;";

    /**
     * The id and the deletion flag must both match, so an id whose deletion flag differs from the
     * requested one yields no row.
     */
    private final String GET_PRINTING_SETTINGS_FOOTER_BY_ID_QUERY
            = "SELECT * FROM printing_settings_footer WHERE printing_settings_footer_id = ? AND is_deleted = ? LIMIT 1;";

    /**
     * Tworzenie nowych ustawień stopki.
     */
    private final String CREATE_PRINTING_SETTINGS_FOOTER_QUERY
            = "INSERT INTO printing_settings_footer ( name, street, postal_code, city, nip, regon, no_contract_nfz, phone_reception, phone, email, web_page, resort_code, is_deleted ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Włożenie do bazy rekordu printing_settings_footer. Użycie dla
     * kopiowania/przenoszenia danych.
     */
    private final String INSERT_PRINTING_SETTINGS_FOOTER_QUERY
            = "INSERT INTO printing_settings_footer (printing_settings_footer_id, name, street, postal_code, city, nip, regon, no_contract_nfz, phone_reception, phone, email, web_page, resort_code, is_deleted ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    /**
     * Aktualizacja ustawień stopki.
     */
    private final String UPDATE_PRINTING_SETTINGS_FOOTER_QUERY
            = "UPDATE printing_settings_footer SET name = ?, street = ?, postal_code  = ?, city  = ?, nip  = ?, regon  = ?, no_contract_nfz  = ?, phone_reception  = ?, phone = ?, email  = ?, web_page  = ?, resort_code = ?, is_deleted = ? WHERE printing_settings_footer_id = ?;";

    /**
     * Usunięcie ustawień stopki.
     */
    private final String DELETE_PRINTING_SETTINGS_FOOTER_QUERY
            = "UPDATE printing_settings_footer SET is_deleted = ? WHERE printing_settings_footer_id = ?;";

    /**
     * true binds the object to Database.getArchInstance(), false to Database.getInstance().
     */
    protected PrintingFooterSettingsController(boolean isArchive) {
        if (isArchive) {
            dbInstance = Database.getArchInstance();
        } else {
            dbInstance = Database.getInstance();
        }
    }

    protected PrintingFooterSettingsController() {
        this(false);
    }

    /**
     * Returns the main-database singleton, creating it on the first call.
     */
    public static PrintingFooterSettingsController getInstance() {
        if (instance == null) {
            instance = new PrintingFooterSettingsController();
        }

        return instance;
    }

    /**
     * Returns the archive singleton, creating it on the first call; it is independent of the
     * object returned by getInstance.
     */
    public static PrintingFooterSettingsController getArchInstance() {
        if (archInstance == null) {
            archInstance = new PrintingFooterSettingsController(true);
        }

        return archInstance;
    }

    /**
     * Zwraca listę nieusuniętych ustawień stopki.
     */
    public List<PrintingFooterSettings> getListFull() {
        // Stays empty when no live rows exist or when the query fails.
        List<PrintingFooterSettings> settings = new ArrayList<>();
        try {
            PreparedStatement ps = dbInstance.getConnection().prepareStatement(DatabaseUtils.formatQuery(GET_PRINTING_SETTINGS_FOOTER_LIST_QUERY));
            ps.setBoolean(1, false);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                settings.add(preparePrintingFooterSettings(rs));
            }
            rs.close();
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        return settings;
    }

    /**
     * Tworzy obiekt ustawień stopki z bieżącego wiersza wyniku.
     */
    private PrintingFooterSettings preparePrintingFooterSettings(ResultSet rs) throws SQLException {
        // The caller must already have moved the cursor onto a row; the cursor is not advanced
        // here.
        PrintingFooterSettings settings = new PrintingFooterSettings();
        settings.setPrintingSettingsFooterId(rs.getInt("printing_settings_footer_id"));
        settings.setName(rs.getString("name"));
        settings.setStreet(rs.getString("street"));
        settings.setPostalCode(rs.getString("postal_code"));
        settings.setCity(rs.getString("city"));
        settings.setNip(rs.getString("nip"));
        settings.setRegon(rs.getString("regon"));
        // wasNull reports whether the column read just before was SQL NULL; in that case the field
        // is set to null explicitly.
        if (rs.wasNull()) {
            settings.setRegon(null);
        }
        settings.setNrContractNfz(rs.getString("no_contract_nfz"));
        if (rs.wasNull()) {
            settings.setNrContractNfz(null);
        }
        settings.setPhoneReception(rs.getString("phone_reception"));
        if (rs.wasNull()) {
            settings.setPhoneReception(null);
        }
        settings.setPhone(rs.getString("phone"));
        if (rs.wasNull()) {
            settings.setPhone(null);
        }
        settings.setEmail(rs.getString("email"));
        if (rs.wasNull()) {
            settings.setEmail(null);
        }
        settings.setWebPage(rs.getString("web_page"));
        settings.setResortCode(rs.getString("resort_code"));
        // getBoolean yields false for a NULL is_deleted, so such a row is treated as not deleted.
        settings.setDeleted(rs.getBoolean("is_deleted"));
        return settings;
    }

    /**
     * Inserts a new row and lets the database assign the key. The generated id is written back
     * into pfs and returned. It stays -1 if no key comes back. If an SQLException is thrown, pfs
     * is left unchanged and -1 is returned.
     */
    public int addPrintingFoooterSettings(PrintingFooterSettings pfs) {
        Log.getLogger().info("Dodanie stopki wydruku");
        int id = -1;

        try {
            // Asks the driver to return printing_settings_footer_id as the generated key, so
            // getGeneratedKeys can read it after execute.
            PreparedStatement ps = dbInstance.getConnection().prepareStatement(CREATE_PRINTING_SETTINGS_FOOTER_QUERY, new String[]{"printing_settings_footer_id"});
            // update=false binds 13 parameters in the column order of the insert, taking
            // is_deleted from pfs.
            setPrintingFooterSettings(ps, pfs, false);
            ps.execute();
            ResultSet generatedKeys = ps.getGeneratedKeys();
            if (generatedKeys.next()) {
                id = generatedKeys.getInt(1);
            }
            ps.close();
            pfs.setPrintingSettingsFooterId(id);
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        return id;
    }

    /**
     * update=true appends the id as the 14th parameter for the WHERE clause. If no row has that
     * id, nothing changes and nothing is reported.
     */
    public void udpatePrintingFoooterSettings(PrintingFooterSettings pfs) {
        Log.getLogger().info("Aktualizacja stopki wydruku");

        try {
            PreparedStatement ps = dbInstance.getConnection().prepareStatement(UPDATE_PRINTING_SETTINGS_FOOTER_QUERY);
            setPrintingFooterSettings(ps, pfs, true);
            ps.execute();
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Soft delete. The row stays in the table, but getListFull and getProfileById(id) stop
     * returning it, while getProfileById(id, true) still finds it. The deleted flag of pfs itself
     * is not changed here.
     */
    public void removePrintingFoooterSettings(PrintingFooterSettings pfs) {
        Log.getLogger().info("Aktualizacja stopki wydruku");

        try {
            PreparedStatement ps = dbInstance.getConnection().prepareStatement(DELETE_PRINTING_SETTINGS_FOOTER_QUERY);
            ps.setBoolean(1, true);
            ps.setInt(2, pfs.getPrintingSettingsFooterId());
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    private void setPrintingFooterSettings(PreparedStatement ps, PrintingFooterSettings pfs, boolean update) throws SQLException {
        setPrintingFooterSettings(ps, pfs, update, false);
    }

    /**
     * The order of the bindings must match the placeholder order of the SQL text. Example:
     * fullInsert=true puts the id at index 1 and is_deleted at 14 for the 14-column insert.
     * update=true puts is_deleted at 13 and the id at 14 for the UPDATE.
     */
    private void setPrintingFooterSettings(PreparedStatement ps, PrintingFooterSettings pfs, boolean update, boolean fullInsert) throws SQLException {
        int indeks = 1;
        if (fullInsert) {
            ps.setInt(indeks++, pfs.getPrintingSettingsFooterId());
        }
        ps.setString(indeks++, pfs.getName());
        ps.setString(indeks++, pfs.getStreet());
        ps.setString(indeks++, pfs.getPostalCode());
        ps.setString(indeks++, pfs.getCity());
        ps.setString(indeks++, pfs.getNip());
        // The five optional text columns are bound with setNull and an explicit VARCHAR type when
        // the value is null.
        if (pfs.getRegon() == null) {
            ps.setNull(indeks++, Types.VARCHAR);
        } else {
            ps.setString(indeks++, pfs.getRegon());
        }
        if (pfs.getNrContractNfz() == null) {
            ps.setNull(indeks++, Types.VARCHAR);
        } else {
            ps.setString(indeks++, pfs.getNrContractNfz());
        }
        if (pfs.getPhoneReception() == null) {
            ps.setNull(indeks++, Types.VARCHAR);
        } else {
            ps.setString(indeks++, pfs.getPhoneReception());
        }
        if (pfs.getPhone() == null) {
            ps.setNull(indeks++, Types.VARCHAR);
        } else {
            ps.setString(indeks++, pfs.getPhone());
        }
        if (pfs.getEmail() == null) {
            ps.setNull(indeks++, Types.VARCHAR);
        } else {
            ps.setString(indeks++, pfs.getEmail());
        }
        // Web page and resort code are passed straight to setString, without the explicit null
        // branch used above.
        ps.setString(indeks++, pfs.getWebPage());
        ps.setString(indeks++, pfs.getResortCode());
        ps.setBoolean(indeks++, pfs.isDeleted());
        if (update) {
            ps.setInt(indeks++, pfs.getPrintingSettingsFooterId());
        }
    }

    /**
     * Looks up only a row that is not soft-deleted.
     */
    public PrintingFooterSettings getProfileById(Integer profileId) {
        return getProfileById(profileId, false);
    }

    /**
     * Returns null when profileId is null, when no row matches, or when the query fails.
     * isDeleted=true matches only soft-deleted rows.
     */
    public PrintingFooterSettings getProfileById(Integer profileId, boolean isDeleted) {
        PrintingFooterSettings settings = null;
        if (profileId != null) {
            try {
                PreparedStatement ps = dbInstance.getConnection().prepareStatement(DatabaseUtils.formatQuery(GET_PRINTING_SETTINGS_FOOTER_BY_ID_QUERY));
                ps.setInt(1, profileId);
                ps.setBoolean(2, isDeleted);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    settings = preparePrintingFooterSettings(rs);
                }
                rs.close();
                ps.close();
            } catch (SQLException ex) {
                logger.log(Level.SEVERE, null, ex);
            }
        }

        return settings;
    }

    /**
     * Inserts pfs with its existing id into the database this instance targets, so calling it on
     * getArchInstance() copies a row into the archive. A duplicate id raises SQLException, which
     * is logged, and the method returns false.
     */
    boolean moveProfile(PrintingFooterSettings pfs) {
        Log.getLogger().info("Przeniesienie/kopia stopki wydruku");
        try {
            PreparedStatement ps = dbInstance.getConnection().prepareStatement(INSERT_PRINTING_SETTINGS_FOOTER_QUERY);
            this.setPrintingFooterSettings(ps, pfs, false, true);
            int res = ps.executeUpdate();
            ps.close();

            // executeUpdate returns the number of inserted rows; any non-zero count means success.
            if (res != 0) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }

}
