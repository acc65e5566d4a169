package org.flywaydb.core.internal.license.teams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.license.EncryptionUtils;
import org.flywaydb.core.internal.license.FlywayPermit;

/**
 * Plain stand-in of the host's permit as a provider hands it over: kept encrypted until
 * LicenseGuard reads it.
 */
public class EncryptedFlywayPermit {
    private final byte[] encrypted;
    private final String encryptionParams;

    public EncryptedFlywayPermit(FlywayPermit permit, String encryptionParams) {
        this.encryptionParams = encryptionParams;
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(permit);
            out.flush();
            encrypted = EncryptionUtils.encrypt(bytes.toByteArray(), encryptionParams);
        } catch (Exception e) {
            throw new FlywayException("Failed to encrypt permit", e);
        }
    }

    public FlywayPermit getFlywayPermit() {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(EncryptionUtils.decrypt(encrypted, encryptionParams)))) {
            return (FlywayPermit) in.readObject();
        } catch (Exception e) {
            throw new FlywayException("Failed to decrypt permit", e);
        }
    }
}
