/*
 * Manages stored credentials for several target types (OB, OB proxy, host, keystore, KMS,
 * Prometheus and others) covering search, password lookup, creation, modification, validation,
 * access binding, export, import and re-encryption. Entities from CredentialRepository become
 * models through a CredentialMapper chosen by target type, and type-specific searches, saves and
 * updates go through the matching CredentialDaoManager. Nearly every read or write first decodes
 * the encryption key held in the property "ocp.credential.encrypt.secret_key", so mapping always
 * uses the key current at call time. Connectivity checks run on the shared credentialExecutor
 * pool, either one at a time through CredentialValidator or in batches through
 * CredentialValidateExecutor. Export writes one encrypted JSON credential per line, and import
 * reads that format back, validates the selected lines and creates credentials only when none
 * fail.
 */
package com.veldevel.ocp.service.credential;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.encrypt.TextEncryptor;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.metadb.repo.credential.SearchCondition;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateItem;
import com.veldevel.ocp.core.model.credential.CredentialValidateResult;
import com.veldevel.ocp.core.model.credential.MetricOnlyConfig;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.credential.UserInfo;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.CryptoUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.PageableUtils;
import com.veldevel.ocp.core.util.ResourceUtils;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.credential.dao.CredentialDaoManager;
import com.veldevel.ocp.service.credential.mapper.CredentialMapper;
import com.veldevel.ocp.service.credential.param.BatchSshValidateProperty;
import com.veldevel.ocp.service.credential.param.BatchValidateCredentialParam;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.ExportCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;
import com.veldevel.ocp.service.credential.util.ConnectionValidationUtils;
import com.veldevel.ocp.service.credential.util.CredentialOperationUtils;
import com.veldevel.ocp.service.credential.validator.CredentialValidateExecutor;
import com.veldevel.ocp.service.credential.validator.CredentialValidator;
import com.veldevel.ocp.service.credential.validator.SshValidateExecutor;
import com.veldevel.ocp.service.integration.model.PrometheusIntegrationConfig;
import com.veldevel.ocp.service.profile.exception.CredentialMissingException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@Service
public class CredentialServiceImpl implements CredentialService {

    /**
     * Main store for CredentialEntity rows together with their CredentialAccessEntity bindings to
     * target resources.
     */
    @Autowired
    private CredentialRepository credentialRepository;
    /**
     * Used only by exportCredentials, to turn a cluster id into the cluster name that credential
     * searches key on.
     */
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    /**
     * Holds the encrypted credential key read by getCredentialEncryptSecretKey and rewritten by
     * updateEncryptSecretKey.
     */
    @Autowired
    private PropertyService propertyService;
    /**
     * Shared pool for concurrent validation, handed to CredentialValidateExecutor for batch and
     * import checks and to the SSH connect check for host batches.
     */
    @Autowired
    @Qualifier("credentialExecutor")
    private ThreadPoolTaskExecutor credentialExecutor;
    /**
     * Serializes Credential models on export and parses them on import, so both directions must
     * agree on the same field layout.
     */
    private static final Gson GSON = new Gson();

    @Override
    public Page<Credential> listCredentialsPagination(SearchCredentialParam param, Pageable pageable) {
        // With no resource type the search spans five types and pages in memory. Otherwise a
        // single DAO applies the pageable in its own query.
        if (param.getResourceType() == null) {
            return listCredentialsPaginationNonType(param, pageable);
        } else {
            CredentialDaoManager credentialDaoManager = CredentialDaoManager.getDaoManager(param.getResourceType());
            Page<CredentialEntity> credentials =
                    credentialDaoManager.listCredentialsPagination(param.toSearchCondition(), pageable);
            // The key is read fresh on each call, so a key rotated by updateEncryptSecretKey
            // applies to the next listing.
            String secretKey = getCredentialEncryptSecretKey();
            CredentialMapper mapper = CredentialMapper.of(param.getResourceType());
            return credentials.map(c -> mapper.mapToModel(c, secretKey));
        }
    }

    @Override
    public List<Credential> listCredentials(SearchCredentialParam param) {
        // An unpaged request gives one page holding every match, which is flattened into a list.
        return listCredentialsPagination(param, Pageable.unpaged()).toList();
    }

    @Override
    public List<Credential> listCredentials(AccessTargetType resourceType) {
        // Returns every credential of the given type with no further filtering.
        List<CredentialEntity> credentials = credentialRepository.findAllByAccessTarget(
                resourceType);
        String secretKey = getCredentialEncryptSecretKey();
        CredentialMapper mapper = CredentialMapper.of(resourceType);
        return credentials.stream().map(c -> mapper.mapToModel(c, secretKey)).collect(Collectors.toList());
    }

    @Override
    public List<Credential> listCredentials(AccessTargetType resourceType, List<Long> resourceIdsList) {
        // Selects credentials bound to any of the given resource ids, as findAllByResources
        // matches them.
        List<CredentialEntity> credentials =
                credentialRepository.findAllByResources(resourceType, resourceIdsList);
        String secretKey = getCredentialEncryptSecretKey();
        CredentialMapper mapper = CredentialMapper.of(resourceType);
        return credentials.stream().map(c -> mapper.mapToModel(c, secretKey)).collect(Collectors.toList());
    }

    @Override
    public Credential getCredential(Long credentialId) {
        // An unknown id raises NotFoundException carrying the entity class and the id. The mapper
        // then follows the entity's own access target, so this works for every type.
        CredentialEntity credential = credentialRepository.findById(credentialId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                        new Object[] {CredentialEntity.class, credentialId}));
        String secretKey = getCredentialEncryptSecretKey();
        CredentialMapper mapper = CredentialMapper.of(credential.getAccessTarget());
        return mapper.mapToModel(credential, secretKey);
    }

    @Override
    public String acquireObPassword(String clusterName, String tenantName, String username) {
        // Looks up by cluster name through the OB DAO search, and the first match's password is
        // returned.
        return acquireJdbcPasswordInner(AccessTargetType.OB, clusterName, tenantName, username);
    }

    @Override
    public String acquireObPassword(Long clusterId, String tenantName, String username) {
        // The id-based variant checks its arguments itself because it does not pass through
        // acquireJdbcPasswordInner.
        ExceptionUtils.require(clusterId != null && clusterId > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                new Object[] {"clusterId"});
        ExceptionUtils.require(
                StringUtils.isNotEmpty(tenantName), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, new Object[] {"tenantName"});
        ExceptionUtils.require(
                StringUtils.isNotEmpty(username), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, new Object[] {"username"});

        List<CredentialEntity> entities = credentialRepository.findByAccessTargetAndTargetId(
                AccessTargetType.OB,
                clusterId);
        CredentialMapper mapper = CredentialMapper.of(AccessTargetType.OB);
        String secretKey = getCredentialEncryptSecretKey();
        // Every OB credential of the cluster is decrypted before filtering, because tenant name
        // and username live inside the decrypted JDBC secret.
        List<Credential> credentials = entities.stream().map(c -> mapper.mapToModel(c, secretKey)).toList();
        // Matching ignores case, so a request for tenant "SYS" matches a stored "sys".
        credentials = credentials.stream()
                .filter(c -> c.getObJdbcSecret().getTenantName().equalsIgnoreCase(tenantName) &&
                        c.getObJdbcSecret().getUsername().equalsIgnoreCase(username))
                .toList();
        if (CollectionUtils.isEmpty(credentials)) {
            throw CredentialMissingException.ob(String.valueOf(clusterId), tenantName, username);
        }
        // When several credentials match, the first in repository order wins.
        return credentials.get(0).getObJdbcSecret().getPassword();
    }

    @Override
    public String acquireOdpPassword(String clusterName) {
        // Proxy passwords are always looked up under the fixed tenant "proxysys" and user "root".
        return acquireJdbcPasswordInner(AccessTargetType.OB_PROXY,
                clusterName,
                "proxysys",
                "root");
    }

    /**
     * Shared lookup by names: require non-empty arguments, build a SearchCondition for the type,
     * query its DAO unpaged, and decrypt only the first hit. No hit raises
     * CredentialMissingException.
     */
    private String acquireJdbcPasswordInner(AccessTargetType targetType,
            String clusterName,
            String tenantName,
            String username) {
        ExceptionUtils.require(
                StringUtils.isNotEmpty(clusterName), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, new Object[] {"clusterName"});
        ExceptionUtils.require(
                StringUtils.isNotEmpty(tenantName), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, new Object[] {"tenantName"});
        ExceptionUtils.require(
                StringUtils.isNotEmpty(username), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, new Object[] {"username"});

        SearchCondition condition = SearchCondition.builder().resourceType(targetType)
                .clusterName(clusterName)
                .tenantName(tenantName)
                .username(username)
                .build();
        CredentialDaoManager credentialDaoManager =
                CredentialDaoManager.getDaoManager(targetType);
        // Every match is fetched, but only the first is decrypted and used.
        List<CredentialEntity> credentials = credentialDaoManager
                .listCredentialsPagination(condition, Pageable.unpaged()).toList();
        if (CollectionUtils.isEmpty(credentials)) {
            throw CredentialMissingException.ob(clusterName, tenantName, username);
        }
        CredentialEntity credential = credentials.get(0);
        String secretKey = getCredentialEncryptSecretKey();
        CredentialMapper mapper = CredentialMapper.of(credential.getAccessTarget());
        return mapper.mapToModel(credential, secretKey).getObJdbcSecret().getPassword();
    }

    @Override
    public List<String> findAllObJdbcPasswords(String clusterName, String tenantName, String username) {
        // Unlike the acquire methods, this throws nothing when nothing matches and returns an
        // empty list instead.
        SearchCredentialParam param = SearchCredentialParam.ob(clusterName, tenantName, username);
        List<Credential> credentials = listCredentials(param);
        return credentials.stream().map(c -> c.getObJdbcSecret().getPassword()).collect(Collectors.toList());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Credential createCredential(CreateCredentialParam param) {
        // Rejects a duplicate instead of replacing it.
        return createCredentialInner(param, false);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Credential createOrReplaceCredential(CreateCredentialParam param) {
        // Deletes any duplicate found by the DAO and then saves the new credential.
        return createCredentialInner(param, true);
    }

    private Credential createCredentialInner(CreateCredentialParam param, boolean replace) {
        // Order matters here: the parameter check and the optional live connection check both run
        // before any write, so a failed check leaves the database untouched.
        param.validate();
        log.info("Begin to create or replace credential:{}", param);

        if (param.isValidate()) {
            // checkSecretCorrect throws on the first non-SUCCESS detail, which ends creation.
            checkSecretCorrect(param.toValidateParam());
        }

        String secretKey = getCredentialEncryptSecretKey();
        CredentialMapper mapper = CredentialMapper.of(param.getTargetType());
        // The secret is encrypted with the current key while mapping, so the duplicate lookup and
        // the save both see the stored form.
        CredentialEntity credential = mapper.mapToEntity(param, secretKey);

        CredentialDaoManager credentialDaoManager =
                CredentialDaoManager.getDaoManager(param.getTargetType());
        // What counts as a duplicate is decided by the type-specific DAO.
        Optional<CredentialEntity> optional = credentialDaoManager.getCredentialIfExists(credential);

        if (optional.isPresent()) {
            CredentialEntity existsCredential = optional.get();
            log.warn("Credential {} is already exists", existsCredential.safeGetSecret());
            // With replace false a duplicate raises PROFILE_DUPLICATED_CREDENTIALS_NOT_ALLOWED.
            // With replace true control falls through to the delete.
            ExceptionUtils.require(replace, ErrorCodes.PROFILE_DUPLICATED_CREDENTIALS_NOT_ALLOWED,
                    new Object[] {credential.safeGetSecret()});

            log.warn("Delete credential:{}", existsCredential.safeGetSecret());
            // Delete and save share one transaction, so a failed save rolls the deletion back and
            // keeps the old row.
            credentialRepository.delete(existsCredential);
        }

        CredentialEntity entity = credentialDaoManager.saveCredential(credential);

        log.info("Success to create or replace credential:{}", param);
        // The model is built from the saved entity rather than from the request.
        return mapper.mapToModel(entity, secretKey);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Credential modifyCredential(Long credentialId, ModifyCredentialParam param) {
        log.info("Begin to update credential {} for {}", credentialId, param.getTargetType());
        // The id is set first because buildValidateParam and the mapper both read it from the
        // parameter.
        param.setCredentialId(credentialId);

        CredentialMapper mapper = CredentialMapper.of(param.getTargetType());
        String userPassword = getCredentialEncryptSecretKey();
        if (param.isValidate()) {
            // secretModified decides whether a host check reuses the stored passphrase or the one
            // supplied in the request.
            ValidateCredentialParam validateParam =
                    buildValidateParam(param, userPassword, secretModified(credentialId, param));
            checkSecretCorrect(validateParam);
        }

        CredentialEntity updateCredential = mapper.mapToEntity(param, userPassword);
        CredentialDaoManager daoManager = CredentialDaoManager.getDaoManager(param.getTargetType());
        // The DAO applies the update to the stored row, and its result is decrypted back into a
        // model with the same key.
        return mapper.mapToModel(daoManager.updateCredential(credentialId, updateCredential), userPassword);
    }

    @Override
    public ValidationResult validateCredential(ValidateCredentialParam param) {
        param.validate();
        // A batch SSH request skips the mapper and validator entirely and checks the given address
        // pairs directly.
        if (param.getBatchSshValidateProperty() != null) {
            return batchValidateSshCredential(param.getBatchSshValidateProperty());
        }
        log.info("Validating credential:{}", param);
        String secretKey = getCredentialEncryptSecretKey();
        CredentialMapper mapper = CredentialMapper.of(param.getTargetType());
        // The candidate secret is mapped into an encrypted entity first because validators take
        // entities, not parameters.
        CredentialEntity credential = mapper.mapToEntity(param, secretKey);
        CredentialValidator validator = CredentialValidator.getValidator(param.getTargetType());
        return validator.validate(credential);
    }

    /**
     * Builds one SshSecret and checks it against every address pair. With a credential id the
     * stored secret is loaded, with the username overridden when one is given. Without an id the
     * secret comes entirely from the request.
     */
    private ValidationResult batchValidateSshCredential(BatchSshValidateProperty property) {
        Long credentialId = property.getCredentialId();
        SshSecret secret;
        if (credentialId != null) {
            Credential credential = getCredential(credentialId);
            secret = credential.getSshSecret();
            if (StringUtils.isNotEmpty(property.getUsername())) {
                secret.setUsername(property.getUsername());
            }
            // When changePassphrase is set the request value replaces the stored one even if it is
            // empty. Only this in-memory copy changes and nothing is saved.
            if (property.isChangePassphrase()) {
                secret.setPassphrase(property.getPassphrase());
            }
        } else {
            secret = new SshSecret();
            secret.setType(property.getType());
            secret.setPassphrase(property.getPassphrase());
            secret.setUsername(property.getUsername());
            // For a local private key with no passphrase supplied, the key file's content is
            // loaded into the passphrase field, which is where the stored form keeps it.
            if (SshType.LOCAL_PRIVATE_KEY.equals(secret.getType())) {
                secret.setLocalPrivateKeyPath(property.getLocalPrivateKeyPath());
                if (StringUtils.isEmpty(property.getPassphrase())) {
                    secret.setPassphrase(
                            CredentialOperationUtils.loadHostPrivateKey(property.getLocalPrivateKeyPath()));
                }
            }
        }
        log.info("Batch validate credential {} for connecting hosts: {}", secret, property.getAddressPairs());
        // The result is tagged HOST with the per-address outcomes from the SSH check.
        return new ValidationResult(AccessTargetType.HOST,
                ConnectionValidationUtils.validateSshConnect(credentialExecutor, property.getAddressPairs(), secret));
    }

    @Override
    public List<ValidationResult> batchValidateCredential(BatchValidateCredentialParam param) {
        ExceptionUtils.require(
                param != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, new Object[] {"param request can't be null"});
        List<Long> credentialIdList = param.getCredentialIdList();
        List<Credential> credentials = listCredentials(credentialIdList);
        // Each credential is submitted with its own id as the item number, so results can be
        // matched back to credential ids.
        CredentialValidateExecutor executor = new CredentialValidateExecutor(credentialExecutor, 10L);
        credentials.forEach(credential -> executor.validate(credential, credential.getId()));
        CredentialValidateResult validateResult = executor.await();
        List<ValidationResult> results = Lists.newArrayList();
        // Each item becomes one ValidationResult with counts of exactly one: a valid item gives
        // success 1 and failure 0, an invalid one gives success 0 and failure 1.
        for (CredentialValidateItem item : validateResult.getResultList()) {
            ValidationResult result = new ValidationResult();
            result.setCredentialId(item.getNumber());
            result.setTargetType(item.getTargetType());
            result.setNumberOfSuccess(item.isValid() ? 1 : 0);
            result.setNumberOfFailure(item.isValid() ? 0 : 1);
            result.setDetails(buildValidateDetails(item));
            results.add(result);
        }
        return results;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchDeleteCredential(DeleteCredentialParam param) {
        // Bulk delete of the listed ids inside the transaction, so a failure removes none of them.
        List<Long> credentialIdList = param.getCredentialIdList();
        log.info("Deleting credentials: {}", credentialIdList);
        credentialRepository.deleteAllByIdIn(credentialIdList);
        log.info("Delete credentials {} success", credentialIdList);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteCredential(Long credentialId) {
        log.info("Deleting credential: {}", credentialId);
        // Removes a single credential row by id.
        credentialRepository.deleteById(credentialId);
        log.info("Delete credential {} success", credentialId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteCredentialAccessByResourceIdIn(AccessTargetType resourceType, List<Long> resourceIdList) {
        log.info("Deleting {} credentials access by resource ids {} ", resourceType, resourceIdList);
        // Only the access rows pointing at the listed resources are removed. The credentials
        // themselves remain even if left with no bindings.
        List<CredentialEntity> credentials = credentialRepository.findAllByResources(resourceType, resourceIdList);
        credentials.forEach(c -> {
            c.getAccesses().removeIf(a -> resourceIdList.contains(a.getTargetId()));
        });
        // The flush writes the pruned bindings before the transaction commits.
        credentialRepository.saveAllAndFlush(credentials);
        log.info("Success to delete {} credentials access by resource ids {} ", resourceType, resourceIdList);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void bindCredentialAndResources(Long credentialId, List<Long> resourceIdList) {
        CredentialEntity credential = credentialRepository.findById(credentialId).orElse(null);
        // Binding is allowed only for HOST credentials, and any other type raises
        // COMMON_ILLEGAL_ARGUMENT.
        ExceptionUtils.require(credential != null,
                ErrorCodes.COMMON_NOT_FOUND, new Object[] {CredentialEntity.class, credentialId});
        ExceptionUtils.require(AccessTargetType.HOST.equals(credential.getAccessTarget()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, new Object[] {credential.getAccesses()});

        // Ids already bound are skipped. For example, bound [1,2] with request [2,3] adds only 3.
        List<Long> existHostIds = Optional.ofNullable(credential.getAccesses())
                .orElse(Lists.newArrayList())
                .stream()
                .map(CredentialAccessEntity::getTargetId)
                .collect(Collectors.toList());

        List<Long> newResourceIdList =
                resourceIdList.stream().filter(id -> !existHostIds.contains(id)).collect(Collectors.toList());
        log.info("Binding credential {} to hosts {}", credential.getId(), newResourceIdList);

        // Each new access row points back at the owning credential, so saving the credential also
        // stores the bindings.
        List<CredentialAccessEntity> addResources = newResourceIdList.stream()
                .map(id -> CredentialAccessEntity.builder().credential(credential).targetId(id).build())
                .collect(Collectors.toList());

        credential.getAccesses().addAll(addResources);
        credentialRepository.saveAndFlush(credential);
        log.info("Success to bind credential {} to hosts {}", credential.getId(), newResourceIdList);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void unbindCredentialAndResources(Long credentialId, List<Long> resourceIdList) {
        CredentialEntity credential = credentialRepository.findById(credentialId).orElse(null);
        ExceptionUtils.require(credential != null,
                ErrorCodes.COMMON_NOT_FOUND, new Object[] {CredentialEntity.class, credentialId});
        // Same HOST-only rule as binding.
        ExceptionUtils.require(AccessTargetType.HOST.equals(credential.getAccessTarget()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, new Object[] {credential.getAccesses()});

        log.info("Unbinding credential {} to hosts {}", credential.getId(), resourceIdList);
        // Requested ids that are not currently bound are simply ignored.
        credential.getAccesses().removeIf(a -> resourceIdList.contains(a.getTargetId()));
        credentialRepository.saveAndFlush(credential);
        log.info("Success to unbind credential {} to hosts {}", credential.getId(), resourceIdList);
    }

    @Override
    public Resource exportCredentials(ExportCredentialParam param) {
        log.info("Export credential, param: {}", param);
        param.validate();
        List<Long> credentialIds = param.getCredentialIdList();
        String secret = param.getSecret();
        List<Credential> credentials = new ArrayList<>();
        // With a cluster id, every OB and keystore credential of that cluster is exported by
        // cluster name, and the id list is not used.
        if (param.getClusterId() != null) {
            ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(param.getClusterId());

            List<Credential> obCredential =
                    listCredentials(SearchCredentialParam.ob(cluster.getName(), null, null));
            credentials.addAll(obCredential);

            List<Credential> keystoreCredentials = listCredentials(
                    SearchCredentialParam.keystore(cluster.getName(), null));
            credentials.addAll(keystoreCredentials);
        } else {
            // Each id goes through getCredential, so a single unknown id stops the whole export
            // with NotFoundException.
            credentials = credentialIds.stream().map(this::getCredential).collect(Collectors.toList());
        }


        StringBuilder builder = new StringBuilder();
        credentials.forEach(credential -> {
            // Host bindings are cleared before serialization, so exported HOST credentials carry
            // no host list.
            if (AccessTargetType.HOST.equals(credential.getTargetType())) {
                credential.getSshSecret().setHosts(null);
            }
            // Each credential is serialized to JSON, encrypted with the caller's secret, and
            // written as one line, which is the format validateCredentials reads back.
            String encryptedText = CryptoUtils.encryptForExport(GSON.toJson(credential), secret);
            builder.append(encryptedText).append("\n");
        });

        Resource resource = ResourceUtils.loadTextToResource(builder.toString());
        log.info("Export credentials success，id list:{}", credentialIds);
        return resource;
    }

    @Override
    public CredentialValidateResult importCredentialPreCheck(String secret, MultipartFile file) {
        // Requires a non-empty secret and a file name ending in ".osf".
        ExceptionUtils.require(
                StringUtils.isNotEmpty(secret), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, new Object[] {"secret"});
        log.info("Begin importing credential pre-check");

        String fileName = file.getOriginalFilename();
        ExceptionUtils.require((fileName != null && fileName.endsWith(".osf")),
                ErrorCodes.PROFILE_CREDENTIAL_INVALID_IMPORT_FILE_SUFFIX);

        // A null line filter means every non-blank line in the file is checked.
        return validateCredentials(secret, null, file);
    }

    @Override
    public CredentialValidateResult importCredential(String secret, List<Long> numbers, MultipartFile file) {
        ExceptionUtils.require(
                StringUtils.isNotEmpty(secret), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, new Object[] {"secret"});

        String fileName = file.getOriginalFilename();
        ExceptionUtils.require((fileName != null && fileName.endsWith(".osf")),
                ErrorCodes.PROFILE_CREDENTIAL_INVALID_IMPORT_FILE_SUFFIX);
        log.info("Begin to import credentials, fileName:{}, line numbers:{}", fileName, numbers);

        // An empty numbers list gives an empty set, which the line filter treats as "all lines",
        // so every credential in the file is imported.
        CredentialValidateResult result = validateCredentials(secret, new HashSet<>(numbers), file);
        // A single failed line stops the import before anything is created, so the batch is all or
        // nothing at validation time.
        if (result.getFailedCount() != 0) {
            log.warn("Validate credentials failed, result:{}", result);
            return result;
        }

        List<CredentialValidateItem> resultList = result.getResultList();
        resultList.forEach(credential -> {
            CreateCredentialParam param = CredentialOperationUtils.buildCreateRequestFromValidateItem(credential);
            // Each validated item is rebuilt into a create request and replaces any duplicate that
            // already exists.
            createOrReplaceCredential(param);
        });

        log.info("Import credentials success! size:{}", resultList.size());
        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateEncryptSecretKey(String newSecretKey) {
        TextEncryptor encryptor = Encryptors.caesarBase64();
        // The old key must be read before the property is overwritten below, since recalculation
        // needs it.
        String oldSecret = encryptor.decrypt(
                propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key"));


        // 1. 重加密
        recalculateCredentials(oldSecret, newSecretKey);

        // 2. 更新新的加密密钥
        String encryptedSecretKey = encryptor.encrypt(newSecretKey);
        // This is reached only after every credential has been re-encrypted, so an exception
        // during recalculation leaves the stored key unchanged.
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.credential.encrypt.secret_key",
                encryptedSecretKey);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void recalculateCredentials(String oldSecret, String newSecret) {
        ExceptionUtils.require(StringUtils.isNotEmpty(oldSecret), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                new Object[] {"oldSecret"});
        ExceptionUtils.require(StringUtils.isNotEmpty(newSecret), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                new Object[] {"newSecret"});
        log.info("Recalculate all credential");
        // Loads every credential of every type, and each one is re-encrypted by the DAO for its
        // own access target.
        List<CredentialEntity> credentials = credentialRepository.findAll();
        credentials.forEach(credential -> {
            log.info("Recalculate credential {}", credential.safeGetSecret());
            CredentialDaoManager daoManager = CredentialDaoManager.getDaoManager(credential.getAccessTarget());
            daoManager.recalculateCredential(credential, oldSecret, newSecret);
            log.info("Recalculate credential {} success", credential.safeGetSecret());
        });

        log.info("Recalculate all credential success");
    }

    @Override
    public MetricOnlyConfig searchMetricOnlyConfig() {
        // Each Prometheus credential yields one user entry, with a missing name or password turned
        // into an empty string. The config is always returned enabled, even when the list is
        // empty.
        List<Credential> credentials = listCredentials(AccessTargetType.PROMETHEUS);
        List<UserInfo> userInfoList = credentials.stream().map(c -> {
            PrometheusIntegrationConfig from = PrometheusIntegrationConfig.from(c);
            UserInfo info = new UserInfo();
            info.setUsername(StringUtils.defaultString(from.getAuthUserName()));
            info.setPassword(StringUtils.defaultString(from.getAuthPassword()));
            return info;
        }).collect(Collectors.toList());
        MetricOnlyConfig metricOnlyConfig = new MetricOnlyConfig();
        metricOnlyConfig.setEnabled(true);
        metricOnlyConfig.setUserInfos(userInfoList);
        return metricOnlyConfig;
    }

    /**
     * validate credentials
     *
     * @param filterLines line number
     */
    private CredentialValidateResult validateCredentials(
            String secret, Set<Long> filterLines, MultipartFile file) {
        // try-with-resources closes the upload stream whether validation completes or throws.
        try (InputStream inputStream = file.getInputStream()) {
            LineIterator iterator = IOUtils.lineIterator(inputStream, StandardCharsets.UTF_8);
            CredentialValidateExecutor validateExecutor = new CredentialValidateExecutor(credentialExecutor, 10L);
            // 文件行序号，从1开始
            long line = 0;

            while (iterator.hasNext()) {
                line++;
                String encrypted = StringUtils.trim(iterator.next().trim());
                if (StringUtils.isEmpty(encrypted)) {
                    continue;
                }
                // When a filter is given, lines outside it are skipped before decryption and so
                // are never parsed.
                if (CollectionUtils.isNotEmpty(filterLines) &&
                        !filterLines.contains(line)) {
                    log.info("Skip validate, line:{}", line);
                    continue;
                }
                // Decryption uses the caller's import secret, not the stored credential key.
                String credentialJson = CryptoUtils.decryptForImport(encrypted, secret);
                Credential credential = null;
                try {
                    credential = GSON.fromJson(credentialJson, Credential.class);
                } catch (Throwable ex) {
                    log.warn("Failed to resolve credential json, line:{}", line, ex);
                    ExceptionUtils.unExpected(false,
                            ErrorCodes.PROFILE_CREDENTIAL_SECRET_DECRYPT_FAILED);
                }
                // Catches a parse that yields null rather than throwing.
                ExceptionUtils.require(credential != null, ErrorCodes.PROFILE_CREDENTIAL_SECRET_DECRYPT_FAILED);
                // The line number is passed as the item number, which lets callers select lines on
                // a later import.
                validateExecutor.validate(credential, line);
            }

            // Blocks until every queued check finishes and gathers their items and failure count.
            return validateExecutor.await();
        } catch (IOException ex) {
            log.warn("Failed to validate credentials, reason:{}, cause:{}", ex.getMessage(), ex.getCause());
            ExceptionUtils.unExpected(false, ErrorCodes.COMMON_UNEXPECTED, new Object[] {ex.getMessage(), ex.getCause()});
            // Reached only if unExpected returns instead of throwing.
            return CredentialValidateResult.empty();
        }
    }

    /**
     * Merges searches across OB, HOST, OB_PROXY, KEYSTORE and KMS: each is queried unpaged with
     * the type forced in, the results are joined and sorted, and only then is the page cut. The
     * cost therefore grows with the total number of matches, not with the page size.
     */
    private Page<Credential> listCredentialsPaginationNonType(SearchCredentialParam param, Pageable pageable) {
        SearchCondition searchCondition = param.toSearchCondition();
        CredentialDaoManager obDaoManager = CredentialDaoManager.getDaoManager(AccessTargetType.OB);
        CredentialDaoManager hostDaoManager = CredentialDaoManager.getDaoManager(AccessTargetType.HOST);
        CredentialDaoManager obProxyDaoManager =
                CredentialDaoManager.getDaoManager(AccessTargetType.OB_PROXY);
        CredentialDaoManager keystoreDaoManager =
                CredentialDaoManager.getDaoManager(AccessTargetType.KEYSTORE);
        CredentialDaoManager kmsDaoManager =
                CredentialDaoManager.getDaoManager(AccessTargetType.KMS);

        List<CredentialEntity> obCredentials =
                obDaoManager.listCredentialsPagination(
                        searchCondition.toBuilder().resourceType(AccessTargetType.OB).build(),
                        Pageable.unpaged()).toList();
        List<CredentialEntity> hostCredentials =
                hostDaoManager.listCredentialsPagination(
                        searchCondition.toBuilder().resourceType(AccessTargetType.HOST).build(),
                        Pageable.unpaged()).toList();
        List<CredentialEntity> obProxyCredentials =
                obProxyDaoManager.listCredentialsPagination(
                        searchCondition.toBuilder().resourceType(AccessTargetType.OB_PROXY).build(),
                        Pageable.unpaged()).toList();
        List<CredentialEntity> keystoreCredentials =
                keystoreDaoManager.listCredentialsPagination(
                        searchCondition.toBuilder().resourceType(AccessTargetType.KEYSTORE).build(),
                        Pageable.unpaged()).toList();
        List<CredentialEntity> kmsCredentials =
                kmsDaoManager.listCredentialsPagination(
                        searchCondition.toBuilder().resourceType(AccessTargetType.KMS).build(),
                        Pageable.unpaged()).toList();

        List<CredentialEntity> allCredentials = Lists.newArrayList(Iterables.concat(obCredentials, hostCredentials,
                obProxyCredentials, keystoreCredentials, kmsCredentials));
        // Sorted newest first by createTime. Because List.sort is stable, ties keep the
        // concatenation order above.
        allCredentials.sort((a, b) -> b.getCreateTime().compareTo(a.getCreateTime()));

        // Cuts the requested slice from the merged list. For example, page 1 with size 10 returns
        // merged entries 10 through 19.
        Page<CredentialEntity> pageCredentials = PageableUtils.buildPage(allCredentials, pageable);
        String secretKey = getCredentialEncryptSecretKey();

        // Each entity picks its own mapper, since the merged page mixes target types.
        return pageCredentials.map(c -> CredentialMapper.of(c.getAccessTarget()).mapToModel(c, secretKey));
    }

    public ValidateCredentialParam buildValidateParam(
            ModifyCredentialParam param, String secretKey, boolean passwordChange) {
        // For a HOST credential whose secret is unchanged, the check reuses the stored passphrase
        // and tests only hosts newly added by the request.
        if (AccessTargetType.HOST.equals(param.getTargetType()) && !passwordChange) {
            ValidateCredentialParam validateParam = param.toValidateParam();
            CredentialEntity entity = nullSafeGetCredential(param.getCredentialId());
            // The stored secret is decrypted with the current key so its passphrase can stand in
            // for the one missing from the request.
            SshSecret secret = SecretConvertor.toSshSecret(entity.getSecret(), secretKey);
            validateParam.getSshCredentialProperty().setPassphrase(secret.getPassphrase());
            if (SshType.LOCAL_PRIVATE_KEY.equals(secret.getType())) {
                String localPrivateKeyPath = param.getSshCredentialProperty().getLocalPrivateKeyPath();
                validateParam.getSshCredentialProperty().setLocalPrivateKeyPath(localPrivateKeyPath);
                // For a local private key, the key file at the requested path is reloaded into the
                // passphrase field.
                validateParam.getSshCredentialProperty().setPassphrase(
                        CredentialOperationUtils.loadHostPrivateKey(localPrivateKeyPath));
            }

            List<Long> currentHostIds = entity.getAccesses().stream().map(CredentialAccessEntity::getTargetId)
                    .collect(Collectors.toList());
            List<Long> updateHostIds = validateParam.getSshCredentialProperty().getHostIdList();

            // Keeps only the hosts that are both currently bound and requested.
            currentHostIds.retainAll(updateHostIds);
            // 用旧的凭据校验新增的主机
            updateHostIds.removeAll(currentHostIds);

            return validateParam;
        }
        // Any other case validates exactly what the request carries.
        return param.toValidateParam();
    }

    private CredentialEntity nullSafeGetCredential(Long credentialId) {
        // An unknown id raises NotFoundException with the entity class and the id.
        return credentialRepository.findById(credentialId).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                        new Object[] {CredentialEntity.class, credentialId}));
    }

    private void checkSecretCorrect(ValidateCredentialParam param) {
        // Goes through validateCredential, so batch SSH properties are honoured here as well.
        ValidationResult result = validateCredential(param);
        result.getDetails().forEach(validateDetail -> {
            // The first detail that is not SUCCESS raises PROFILE_CREDENTIAL_VALIDATE_FAILED with
            // its message. An empty details list passes silently.
            if (validateDetail.getConnectionResult() != ConnectionResult.SUCCESS) {
                ExceptionUtils.unExpected(false, ErrorCodes.PROFILE_CREDENTIAL_VALIDATE_FAILED,
                        new Object[] {validateDetail.getMessage()});
            }
        });
    }

    private List<Credential> listCredentials(List<Long> credentialIdList) {
        String secretKey = getCredentialEncryptSecretKey();
        // Fetches only the listed ids, and each entity picks the mapper for its own type.
        List<CredentialEntity> credentials = credentialRepository.findAllByIdIn(credentialIdList);
        return credentials.stream()
                .map(c -> CredentialMapper.of(c.getAccessTarget()).mapToModel(c, secretKey))
                .collect(Collectors.toList());
    }

    private boolean secretModified(Long credentialId, ModifyCredentialParam param) {
        Credential credential = getCredential(credentialId);
        // Non-HOST types always count as modified, so validation uses the request exactly as sent.
        if (AccessTargetType.HOST.equals(credential.getTargetType())) {
            SshSecret sshSecret = credential.getSshSecret();
            SshCredentialProperty property = param.getSshCredentialProperty();
            // A local key path counts as a change when the file's content differs from the stored
            // passphrase, which is where the key is kept.
            boolean localPrivateKeyFlag =
                    StringUtils.isNotEmpty(property.getLocalPrivateKeyPath())
                            && !sshSecret.getPassphrase().equals(
                                    CredentialOperationUtils.loadHostPrivateKey(property.getLocalPrivateKeyPath()));
            // A non-empty passphrase that differs from the stored one also counts as a change. For
            // example, an empty passphrase with no key path gives false.
            return (StringUtils.isNotEmpty(property.getPassphrase())
                    && !property.getPassphrase().equals(sshSecret.getPassphrase())) || localPrivateKeyFlag;
        }
        return true;
    }

    private List<ValidationDetail> buildValidateDetails(CredentialValidateItem item) {
        AccessTargetType targetType = item.getTargetType();
        List<ValidationDetail> details = Lists.newArrayList();
        // For HOST items the validation info is a JSON list of per-host results, and each entry
        // becomes one detail with address, port, host id and outcome.
        if (AccessTargetType.HOST.equals(targetType)) {
            Type type = TypeToken.getParameterized(List.class,
                    SshValidateExecutor.HostCheckResult.class).getType();
            List<SshValidateExecutor.HostCheckResult> checkResults =
                    JsonUtils.fromJsonToType(item.getValidationInfo(), type);
            // Missing or empty host results give an empty details list.
            if (CollectionUtils.isEmpty(checkResults)) {
                return details;
            }
            checkResults.forEach(result -> details.add(ValidationDetail.builder()
                    .vpcId(result.getVpcId())
                    .ip(result.getInnerIpAddress())
                    .port(result.getSshPort())
                    .targetId(result.getHostId())
                    .message(result.getMessage())
                    .connectionResult(result.getConnectionResult()).build()));
        } else {
            // Other types get a single detail, SUCCESS or CONNECT_FAILED, with the validation info
            // as its message.
            details.add(ValidationDetail.builder()
                    .connectionResult(item.isValid() ? ConnectionResult.SUCCESS : ConnectionResult.CONNECT_FAILED)
                    .message(item.getValidationInfo()).build());
        }

        return details;
    }

    private String getCredentialEncryptSecretKey() {
        // The property is read on every call and decoded with the same caesarBase64 encryptor that
        // updateEncryptSecretKey uses to store it, so the two must stay paired.
        String encryptedText = propertyService.nullSafeGetProperty(
                "ocp.credential.encrypt.secret_key");
        return Encryptors.caesarBase64().decrypt(encryptedText);
    }
}
