/*
 * Hands out values from named sequences stored in the metadata database, creating a sequence row
 * the first time a name is requested. Both operations run in a transaction with a three-second
 * timeout that rolls back on any exception.
 */
package com.veldevel.ocp.service.common;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.dao.common.SequenceMapper;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class SequenceService {

    @Autowired
    private SequenceMapper sequenceMapper;

    @Transactional(rollbackFor = Exception.class, timeout = 3)
    public long nextVal(String name) {
        // A null result means no row exists yet for this name.
        Long nextVal = sequenceMapper.nextVal(name);
        if (nextVal == null) {
            // init sequence
            int affectedRows = sequenceMapper.init(name);
            log.info("init sequence, name={}, affectedRows={}", name, affectedRows);

            // try again
            nextVal = sequenceMapper.nextVal(name);
            // A row still missing after init ends the call with an error, and the transaction
            // rolls back.
            if (nextVal == null) {
                throw new UnexpectedException(ErrorCodes.COMMON_SEQUENCE_NEXT_VAL_FAILED);
            }
        }
        // Returns the value read before this increment, so if the stored value is 5, the caller
        // receives 5 and the stored value is advanced.
        sequenceMapper.increment(name);
        return nextVal;
    }

    @Transactional(rollbackFor = Exception.class, timeout = 3)
    public void setNextVal(String name, long oldNextVal, long newNextVal) {
        int affectedRows = sequenceMapper.update(name, oldNextVal, newNextVal);
        log.info("update sequence name={}, oldNextVal={}, newNextVal={}, affectedRows={}.",
                name, oldNextVal, newNextVal, affectedRows);
        // Zero affected rows counts as failure, and the thrown exception rolls back the
        // transaction.
        if (affectedRows < 1) {
            throw new UnexpectedException(ErrorCodes.COMMON_SEQUENCE_SET_NEXT_VAL_FAILED);
        }
    }

}
