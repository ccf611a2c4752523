/*
 * Declares the insert, delete and read calls for stored QueueRequest rows, implemented by
 * QueueRequestDaoImpl.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import java.util.List;

public interface QueueRequestDao {

    public void insert(QueueRequest request);

    public void delete(QueueRequest request);

    public List<QueueRequest> getAll();


}
