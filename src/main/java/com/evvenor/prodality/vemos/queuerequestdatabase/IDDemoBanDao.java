/*
 * Data-access contract for ban records: list all, fetch the newest match, delete matches, insert
 * one.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import java.util.List;

public interface IDDemoBanDao {

    List<IDDemoBan> getAllBans();

    IDDemoBan findLatestByLicenseAndName(String license, String name);

    void deleteByLicenseAndName(String license, String name);

    long insert(IDDemoBan model);


}
