package com.veldevel.ocp.service.iam.user;

import com.veldevel.ocp.core.metadb.repo.iam.LoginRecordRepository;

import java.time.OffsetDateTime;

import org.springframework.stereotype.Service;

import lombok.AllArgsConstructor;

@Service
@AllArgsConstructor
public class LoginRecordService {

    private final LoginRecordRepository loginRecordRepository;

    /**
     * Deletes the login records older than timePoint and returns how many there were.
     */
    public int deleteLoginRecordBefore(OffsetDateTime timePoint) {
        return loginRecordRepository.deleteByLoginTimeBefore(timePoint);
    }
}
