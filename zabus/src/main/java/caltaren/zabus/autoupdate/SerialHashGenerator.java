package caltaren.zabus.autoupdate;

import caltaren.zabus.persistence.SysOptions;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Serial hash of this installation, sent with every request to the update server.
 */
public class SerialHashGenerator {

    /**
     * @return SHA-1 hex of the installation's random id, or null when the installation has no id
     */
    public String getCalcSerial() {
        String id = SysOptions.getInstance().getRandomId();
        return id == null ? null : DigestUtils.sha1Hex(id);
    }
}
