package com.veldevel.ocp.service.precheck.common;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;

import java.util.Set;
import java.util.function.Function;

/**
 * PreCheckFailedCause 工具类
 * 提供快速构建 PreCheckFailedCause 的辅助方法
 */
public class FailedCauseUtils {

    /**
     * 构建 suggestionI18nKey
     * 规则: {errorCode.key}.suggestion
     *
     * @param errorCode ErrorCode
     * @return suggestionI18nKey
     */
    public static String buildSuggestionKey(ErrorCode errorCode) {
        // Example: key "a.b" gives "a.b.suggestion".
        return errorCode.getKey() + ".suggestion";
    }

    /**
     * 构建 PreCheckFailedCause
     * 自动根据 ErrorCode 拼接 suggestionKey
     *
     * @param errorCode ErrorCode
     * @param args 错误消息参数
     * @return PreCheckFailedCause
     */
    public static PreCheckFailedCause buildFailedCause(ErrorCode errorCode, Object... args) {
        // The args serve the cause only. No suggestion args are set, and calling with no args
        // gives an empty array.
        return PreCheckFailedCause.builder()
                .causeI18nKey(errorCode.getKey())
                .causeI18nArgs(args)
                .suggestionI18nKey(buildSuggestionKey(errorCode))
                .build();
    }

    /**
     * 构建 PreCheckFailedCause（不需要建议）
     *
     * @param errorCode ErrorCode
     * @param args 错误消息参数
     * @return PreCheckFailedCause
     */
    public static PreCheckFailedCause buildFailedCauseWithoutSuggestion(ErrorCode errorCode, Object... args) {
        // No suggestion key is set, so localization leaves the suggestion empty.
        return PreCheckFailedCause.builder()
                .causeI18nKey(errorCode.getKey())
                .causeI18nArgs(args)
                .build();
    }

    /**
     * 构建 PreCheckFailedCause（带自定义建议 key）
     *
     * @param errorCode ErrorCode
     * @param suggestionKey 建议 key
     * @param args 错误消息参数
     * @return PreCheckFailedCause
     */
    public static PreCheckFailedCause buildFailedCauseWithSuggestionKey(ErrorCode errorCode, String suggestionKey, Object... args) {
        return PreCheckFailedCause.builder()
                .causeI18nKey(errorCode.getKey())
                .causeI18nArgs(args)
                .suggestionI18nKey(suggestionKey)
                .build();
    }

    /**
     * 构建 PreCheckFailedCause（显式指定 cause 和 suggestion 参数）
     *
     * @param errorCode ErrorCode（用于cause的key）
     * @param causeArgs cause参数
     * @param suggestionArgs suggestion参数
     * @return PreCheckFailedCause
     */
    public static PreCheckFailedCause buildFailedCauseWithSuggestionArgs(
            ErrorCode errorCode,
            Object[] causeArgs,
            Object[] suggestionArgs) {
        return PreCheckFailedCause.builder()
                .causeI18nKey(errorCode.getKey())
                .causeI18nArgs(causeArgs)
                .suggestionI18nKey(buildSuggestionKey(errorCode))
                .suggestionI18nArgs(suggestionArgs)
                .build();
    }

    /**
     * 构建未预期错误的 PreCheckFailedCause
     */
    public static PreCheckFailedCause buildUnexpectedFailedCause(Exception e) {
        // The message is the sole argument, and "Unknown error" stands in when it is null.
        return buildFailedCauseWithoutSuggestion(
                ErrorCodes.PRECHECK_COMMON_UNEXPECTED,
                e.getMessage() != null ? e.getMessage() : "Unknown error");
    }

    /**
     * 统一异常处理：自动提取 ErrorCode 并构建 FailedCause
     * 用于在 PreCheckItem.execute() 中统一处理各类异常
     *
     * 示例:
     * try {
     *     // 检查逻辑
     * } catch (Exception e) {
     *     return PreCheckExecuteResult.failedResult(getUnpassStatus(),
     *             List.of(handleException(e, Set.of(ErrorCodes.COMMON_ILLEGAL_ARGUMENT))));
     * }
     *
     * @param e 异常对象
     * @param expectedErrorCodes 该检查项会预期出现的 ErrorCode 集合。如果为 null 或空，则接受任意 ErrorCode
     * @return PreCheckFailedCause
     */
    public static PreCheckFailedCause handleException(Exception e, Set<ErrorCodes> expectedErrorCodes) {
        // A null builder means the default buildFailedCause, which carries the exception's args.
        return handleException(e, expectedErrorCodes, null);
    }

    /**
     * 统一异常处理：自动提取 ErrorCode 并构建 FailedCause（支持自定义建议构建器）
     *
     * 示例:
     * try {
     *     // 检查逻辑
     * } catch (Exception e) {
     *     return PreCheckExecuteResult.failedResult(getUnpassStatus(),
     *             List.of(handleException(e, Set.of(ErrorCodes.COMMON_ILLEGAL_ARGUMENT),
     *                     errorCode -> buildFailedCauseWithSuggestionKey(errorCode, suggestionKey))));
     * }
     *
     * @param e 异常对象
     * @param expectedErrorCodes 该检查项会预期出现的 ErrorCode 集合。如果为 null 或空，则接受任意 ErrorCode
     * @param failedCauseBuilder 可选的自定义构建器，用于构建更详细的FailedCause。如果为 null，使用默认的 buildFailedCause
     * @return PreCheckFailedCause
     */
    public static PreCheckFailedCause handleException(
            Exception e,
            Set<ErrorCodes> expectedErrorCodes,
            Function<ErrorCode, PreCheckFailedCause> failedCauseBuilder) {
        // Only OcpException carries an error code. Every other exception is reported as
        // unexpected.
        if (e instanceof OcpException ocpException) {
            ErrorCode errorCode = ocpException.getErrorCode();
            // Null or empty args are normalized to an empty array.
            Object[] args = ocpException.getArgs() != null && ocpException.getArgs().length > 0
                    ? ocpException.getArgs()
                    : new Object[0];

            // errorCode 为空
            if (errorCode == null) {
                return buildUnexpectedFailedCause(e);
            }

            // expectedErrorCodes 为空或null，接受任意 ErrorCode
            if (expectedErrorCodes == null || expectedErrorCodes.isEmpty()) {
                if (failedCauseBuilder != null) {
                    // The custom builder receives only the code, so the exception's args are not
                    // passed on and the builder must supply its own.
                    return failedCauseBuilder.apply(errorCode);
                }
                return buildFailedCause(errorCode, args);
            }

            // 在预期的 ErrorCode 列表中
            if (errorCode instanceof ErrorCodes errorCodes && expectedErrorCodes.contains(errorCodes)) {
                // Reached only when the code is an ErrorCodes constant in the expected set. Any
                // other ErrorCode implementation falls through to unexpected.
                if (failedCauseBuilder != null) {
                    return failedCauseBuilder.apply(errorCode);
                }
                return buildFailedCause(errorCode, args);
            }

            // 不在预期列表中，作为 unexpected 错误处理
            return buildUnexpectedFailedCause(e);
        }

        // 其他异常，作为 unexpected 错误处理
        return buildUnexpectedFailedCause(e);
    }

}
