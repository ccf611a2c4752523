/*
 * Declares the data access calls for the iddemoscans table: one insert that returns a row id and
 * three reads, implemented by IdDemoScanDaoImpl.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import java.util.List;

public interface IdDemoScanDao {

    public long insert(IdDemoScan idDemoScan);

    public List<IdDemoScan> getScansSince(Long scansSince);

    public IdDemoScan getLatestScanByLicenseAndName(String license, String name);

    public IdDemoScan getLatestScanByLicenseNameAndStatus(String license, String name, int status);

}
