/*
 * Handles the local single-workspace account. It creates the first owner account and a "local"
 * tenant, checks logins against stored password strings, and builds session, status and workspace
 * view objects. Passwords are stored as "pbkdf2_sha256$<iterations>$<salt>$<hash>". An older
 * "<salt>$<digest>" SHA-256 form is still accepted and is rewritten as PBKDF2 on the next
 * successful loginLocal. Tenant lookup and creation go through resolveLocalTenant and
 * ensureLocalTenant. Methods that return SysUser entities null the password field only after any
 * database write.
 */
package com.elravik.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.elravik.common.BusinessException;
import com.elravik.dto.LocalAccountSetupDTO;
import com.elravik.dto.LocalLoginDTO;
import com.elravik.dto.LocalPasswordUpdateDTO;
import com.elravik.entity.SysUser;
import com.elravik.entity.Tenant;
import com.elravik.mapper.SysUserMapper;
import com.elravik.mapper.TenantMapper;
import com.elravik.service.SysUserService;
import com.elravik.vo.LocalAuthSessionVO;
import com.elravik.vo.LocalAuthStatusVO;
import com.elravik.vo.LocalUserVO;
import com.elravik.vo.LocalWorkspaceVO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SysUserServiceImpl implements SysUserService {

    /**
     * Tenant type that marks the local workspace; when several tenants have it, the one with the
     * lowest id is used.
     */
    private static final String LOCAL_TENANT_TYPE = "local";
    private static final String DEFAULT_WORKSPACE_NAME = "本地工作区";
    private static final String DEFAULT_USERNAME = "admin";
    private static final String DEFAULT_DISPLAY_NAME = "本地管理员";
    /**
     * Enforced by validateRequiredLocalPassword on the untrimmed length.
     */
    private static final int LOCAL_PASSWORD_MIN_LENGTH = 4;
    /**
     * Written into each new hash string, so changing it only affects hashes made afterwards;
     * verification reads the count stored in the string itself.
     */
    private static final int PBKDF2_ITERATIONS = 120_000;
    /**
     * Length in bits, so each derived hash is 32 bytes, which is 44 Base64 characters.
     */
    private static final int PBKDF2_KEY_LENGTH = 256;

    private final SysUserMapper sysUserMapper;
    private final TenantMapper tenantMapper;

    /**
     * Reports setup state. The tenant is only created when a user already exists; before setup a
     * missing tenant shows as the default workspace, and the default admin name and display name
     * act as placeholders.
     */
    @Override
    public LocalAuthStatusVO getLocalAuthStatus() {
        LocalAuthStatusVO status = new LocalAuthStatusVO();
        SysUser user = firstUser();
        status.setInitialized(user != null);
        // False when the password column is null or blank, which is how setupLocalAdmin stores an
        // account created without a password.
        status.setHasPassword(user != null && hasText(user.getPassword()));
        status.setWorkspace(toWorkspaceVO(resolveLocalTenant(user != null)));
        if (user != null) {
            status.setUsername(user.getUsername());
            status.setDisplayName(resolveDisplayName(user));
        } else {
            status.setUsername(DEFAULT_USERNAME);
            status.setDisplayName(DEFAULT_DISPLAY_NAME);
        }
        return status;
    }

    @Override
    public LocalAuthSessionVO setupLocalAdmin(LocalAccountSetupDTO dto) {
        // Any existing row gives 409, so this only ever creates the very first account, with role
        // OWNER and status 1.
        if (sysUserMapper.selectCount(null) > 0) {
            throw new BusinessException(409, "Local account already initialized");
        }
        String password = dto != null ? dto.getPassword() : null;
        // A blank password is allowed and leaves the account passwordless; a non-blank one must be
        // at least four characters.
        validateOptionalLocalPassword(password);
        // An existing local tenant is reused, so the supplied workspace name only takes effect
        // when the tenant is created here.
        Tenant tenant = ensureLocalTenant(dto != null ? dto.getWorkspaceName() : null);
        SysUser user = new SysUser();
        user.setTenantId(tenant.getId());
        user.setUsername(normalizeUsername(dto != null ? dto.getUsername() : null));
        user.setPassword(hasText(password) ? hashPassword(password) : null);
        user.setNickname(normalizeDisplayName(dto != null ? dto.getDisplayName() : null));
        user.setRole("OWNER");
        user.setStatus(1);
        // Setup counts as the first login, so the login time is set before the insert.
        user.setLastLoginTime(LocalDateTime.now());
        sysUserMapper.insert(user);
        return toSessionVO(user, tenant);
    }

    @Override
    public LocalAuthSessionVO loginLocal(LocalLoginDTO dto) {
        // A blank username becomes "admin". An unknown account, or one whose status is null or 0,
        // gives 401.
        String username = normalizeUsername(dto != null ? dto.getUsername() : null);
        String password = dto != null ? dto.getPassword() : null;
        SysUser user = findByUsername(username);
        if (user == null || user.getStatus() == null || user.getStatus() == 0) {
            throw new BusinessException(401, "Account is not available");
        }
        // An account with no stored password accepts any password, including none; only a stored
        // password is checked.
        boolean hasStoredPassword = hasText(user.getPassword());
        if (hasStoredPassword && !verifyPassword(password, user.getPassword())) {
            throw new BusinessException(401, "Invalid password");
        }
        // Reached only after verification succeeded, so the password is non-blank and hashPassword
        // below cannot reject it. The legacy entry is replaced by a PBKDF2 string with a fresh
        // salt.
        boolean legacyHash = hasStoredPassword && !user.getPassword().startsWith("pbkdf2_sha256$");
        Tenant tenant = resolveLocalTenant(true);
        // Rows without a tenant are attached to the local tenant, which is created if missing. The
        // change is saved by the same updateById.
        if (user.getTenantId() == null && tenant != null) {
            user.setTenantId(tenant.getId());
        }
        if (legacyHash) {
            user.setPassword(hashPassword(password));
        }
        user.setLastLoginTime(LocalDateTime.now());
        sysUserMapper.updateById(user);
        return toSessionVO(user, tenant);
    }

    @Override
    public LocalAuthSessionVO updateLocalPassword(LocalPasswordUpdateDTO dto) {
        // Always acts on the first user by id. The new password is required. The current password
        // is checked only when one is stored, so a passwordless account can set a password without
        // giving one.
        SysUser user = firstUser();
        if (user == null) {
            throw new BusinessException(404, "Local account is not initialized");
        }
        String password = dto != null ? dto.getPassword() : null;
        validateRequiredLocalPassword(password);
        if (hasText(user.getPassword())) {
            String currentPassword = dto != null ? dto.getCurrentPassword() : null;
            if (!verifyPassword(currentPassword, user.getPassword())) {
                throw new BusinessException(401, "当前密码不正确");
            }
        }
        Tenant tenant = resolveLocalTenant(true);
        if (user.getTenantId() == null && tenant != null) {
            user.setTenantId(tenant.getId());
        }
        user.setPassword(hashPassword(password));
        user.setLastLoginTime(LocalDateTime.now());
        sysUserMapper.updateById(user);
        return toSessionVO(user, tenant);
    }

    @Override
    public LocalAuthSessionVO getDefaultLocalSession() {
        // Returns the first user's session without any password check; before setup it gives 404.
        SysUser user = firstUser();
        if (user == null) {
            throw new BusinessException(404, "Local account is not initialized");
        }
        return toSessionVO(user, resolveLocalTenant(true));
    }

    @Override
    public SysUser register(String username, String password, String nickname) {
        // Creates USER-role accounts and requires a non-blank password, since hashPassword throws
        // 400 on blank. The duplicate check runs on the trimmed username, and a blank username
        // becomes "admin".
        username = normalizeUsername(username);
        LambdaQueryWrapper<SysUser> qw = new LambdaQueryWrapper<>();
        qw.eq(SysUser::getUsername, username);
        if (sysUserMapper.selectCount(qw) > 0) {
            throw new BusinessException("Username already exists");
        }
        Tenant tenant = resolveLocalTenant(true);
        SysUser user = new SysUser();
        user.setTenantId(tenant != null ? tenant.getId() : null);
        user.setUsername(username);
        user.setPassword(hashPassword(password));
        user.setNickname(normalizeDisplayName(nickname));
        user.setRole("USER");
        user.setStatus(1);
        sysUserMapper.insert(user);
        // Cleared after the insert, so the hash is stored but not returned to the caller.
        user.setPassword(null);
        return user;
    }

    @Override
    public SysUser login(String username, String password) {
        // Stricter than loginLocal: verifyPassword returns false for an empty stored password, so
        // passwordless accounts cannot log in here. Legacy hashes are verified here but not
        // upgraded.
        SysUser user = findByUsername(normalizeUsername(username));
        if (user == null || user.getStatus() == null || user.getStatus() == 0) {
            throw new BusinessException("Account is not available");
        }
        if (!verifyPassword(password, user.getPassword())) {
            throw new BusinessException("Invalid password");
        }
        user.setLastLoginTime(LocalDateTime.now());
        sysUserMapper.updateById(user);
        // updateById runs before this, so the row keeps its hash while the returned entity carries
        // none.
        user.setPassword(null);
        return user;
    }

    @Override
    public SysUser getById(Long id) {
        SysUser user = sysUserMapper.selectById(id);
        if (user != null) user.setPassword(null);
        return user;
    }

    @Override
    public List<SysUser> list() {
        List<SysUser> users = sysUserMapper.selectList(null);
        // Only the in-memory entities change; nothing is written back.
        users.forEach(u -> u.setPassword(null));
        return users;
    }

    @Override
    public void update(SysUser user) {
        // Any non-blank text in the password field is hashed as a new plaintext password before
        // the update; a blank or null one is passed through unhashed.
        if (user != null && hasText(user.getPassword())) {
            user.setPassword(hashPassword(user.getPassword()));
        }
        sysUserMapper.updateById(user);
    }

    @Override
    public void delete(Long id) {
        sysUserMapper.deleteById(id);
    }

    /**
     * Produces "pbkdf2_sha256$120000$<salt>$<hash>", with 16 random salt bytes (24 Base64
     * characters) and a 32-byte PBKDF2-HMAC-SHA256 key (44 characters). Because each call uses a
     * fresh salt, hashing the same password twice gives different strings. Blank input gives 400.
     */
    private String hashPassword(String password) {
        if (!hasText(password)) {
            throw new BusinessException(400, "Password is required");
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            byte[] hash = pbkdf2(password, salt, PBKDF2_ITERATIONS);
            return "pbkdf2_sha256$" + PBKDF2_ITERATIONS + "$"
                    + Base64.getEncoder().encodeToString(salt) + "$"
                    + Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            // Any key-factory failure ends up as a BusinessException.
            throw new BusinessException("Failed to hash password", e);
        }
    }

    /**
     * Null or blank on either side counts as a mismatch; the stored prefix picks the format.
     */
    private boolean verifyPassword(String password, String stored) {
        if (!hasText(password) || !hasText(stored)) {
            return false;
        }
        if (stored.startsWith("pbkdf2_sha256$")) {
            return verifyPbkdf2Password(password, stored);
        }
        return verifyLegacySha256Password(password, stored);
    }

    private boolean verifyPbkdf2Password(String password, String stored) {
        try {
            // Base64 output never contains '$', so a well-formed value splits into exactly four
            // parts: prefix, iteration count, salt and hash. Any parse or decode error is treated
            // as a mismatch.
            String[] parts = stored.split("\\$");
            if (parts.length != 4) {
                return false;
            }
            int iterations = Integer.parseInt(parts[1]);
            byte[] salt = Base64.getDecoder().decode(parts[2]);
            byte[] expected = Base64.getDecoder().decode(parts[3]);
            // Uses the iteration count stored in the string rather than PBKDF2_ITERATIONS, so
            // hashes made with another count still verify.
            byte[] actual = pbkdf2(password, salt, iterations);
            // isEqual compares every byte rather than stopping at the first difference.
            return MessageDigest.isEqual(actual, expected);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Legacy format is "<Base64 salt>$<Base64 digest>", where the digest is SHA-256 over the salt
     * bytes followed by the UTF-8 password bytes.
     */
    private boolean verifyLegacySha256Password(String password, String stored) {
        try {
            int idx = stored.indexOf('$');
            if (idx < 0) {
                return false;
            }
            byte[] salt = Base64.getDecoder().decode(stored.substring(0, idx));
            byte[] expected = Base64.getDecoder().decode(stored.substring(idx + 1));
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(salt);
            byte[] actual = md.digest(password.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(actual, expected);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The key length comes from PBKDF2_KEY_LENGTH in bits, so getEncoded returns 32 bytes.
     */
    private byte[] pbkdf2(String password, byte[] salt, int iterations) throws Exception {
        KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, PBKDF2_KEY_LENGTH);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    /**
     * The account with the lowest id stands for the local user in the status, password update and
     * default session calls.
     */
    private SysUser firstUser() {
        LambdaQueryWrapper<SysUser> qw = new LambdaQueryWrapper<>();
        qw.orderByAsc(SysUser::getId);
        // Raw SQL appended to the query, so selectOne never sees more than one row.
        qw.last("LIMIT 1");
        return sysUserMapper.selectOne(qw);
    }

    private SysUser findByUsername(String username) {
        LambdaQueryWrapper<SysUser> qw = new LambdaQueryWrapper<>();
        qw.eq(SysUser::getUsername, username);
        // selectOne expects at most one match; register refuses duplicate usernames to keep it
        // that way.
        return sysUserMapper.selectOne(qw);
    }

    /**
     * With false it only reads. With true it delegates to ensureLocalTenant(null), which re-checks
     * with false, so the two methods never recurse further.
     */
    private Tenant resolveLocalTenant(boolean createIfMissing) {
        LambdaQueryWrapper<Tenant> qw = new LambdaQueryWrapper<>();
        qw.eq(Tenant::getType, LOCAL_TENANT_TYPE);
        qw.orderByAsc(Tenant::getId);
        qw.last("LIMIT 1");
        Tenant tenant = tenantMapper.selectOne(qw);
        if (tenant == null && createIfMissing) {
            tenant = ensureLocalTenant(null);
        }
        return tenant;
    }

    private Tenant ensureLocalTenant(String workspaceName) {
        Tenant existing = resolveLocalTenant(false);
        if (existing != null) {
            return existing;
        }
        Tenant tenant = new Tenant();
        // A blank or null name falls back to DEFAULT_WORKSPACE_NAME; otherwise the name is
        // trimmed.
        tenant.setName(hasText(workspaceName) ? workspaceName.trim() : DEFAULT_WORKSPACE_NAME);
        tenant.setType(LOCAL_TENANT_TYPE);
        // setupLocalAdmin reads getId() from the returned entity right after this insert.
        tenantMapper.insert(tenant);
        return tenant;
    }

    private String normalizeUsername(String username) {
        return hasText(username) ? username.trim() : DEFAULT_USERNAME;
    }

    private String normalizeDisplayName(String displayName) {
        return hasText(displayName) ? displayName.trim() : DEFAULT_DISPLAY_NAME;
    }

    private String resolveDisplayName(SysUser user) {
        // Falls back to the username when the nickname is blank.
        return hasText(user.getNickname()) ? user.getNickname().trim() : user.getUsername();
    }

    private boolean hasText(String value) {
        // Whitespace-only strings count as empty.
        return value != null && !value.trim().isEmpty();
    }

    private void validateOptionalLocalPassword(String password) {
        if (hasText(password)) {
            validateRequiredLocalPassword(password);
        }
    }

    private void validateRequiredLocalPassword(String password) {
        // Length is counted on the untrimmed text. For example, " ab " (length 4) passes, while
        // four spaces fail as blank.
        if (!hasText(password) || password.length() < LOCAL_PASSWORD_MIN_LENGTH) {
            throw new BusinessException(400, "密码至少 4 位");
        }
    }

    private LocalAuthSessionVO toSessionVO(SysUser user, Tenant tenant) {
        LocalAuthSessionVO vo = new LocalAuthSessionVO();
        vo.setUser(toUserVO(user));
        vo.setWorkspace(toWorkspaceVO(tenant));
        return vo;
    }

    private LocalUserVO toUserVO(SysUser user) {
        LocalUserVO vo = new LocalUserVO();
        vo.setId(user.getId());
        vo.setTenantId(user.getTenantId());
        vo.setUsername(user.getUsername());
        vo.setDisplayName(resolveDisplayName(user));
        vo.setEmail(user.getEmail());
        vo.setAvatar(user.getAvatar());
        vo.setRole(normalizeRole(user.getRole()));
        // Only whether a stored password exists is exposed; the hash itself is not copied into the
        // view.
        vo.setHasPassword(hasText(user.getPassword()));
        return vo;
    }

    private LocalWorkspaceVO toWorkspaceVO(Tenant tenant) {
        LocalWorkspaceVO vo = new LocalWorkspaceVO();
        if (tenant != null) {
            vo.setId(tenant.getId());
            vo.setName(tenant.getName());
            vo.setType(tenant.getType());
        } else {
            // Before any tenant exists, the workspace is shown as id 0 with the default name and
            // type.
            vo.setId(0L);
            vo.setName(DEFAULT_WORKSPACE_NAME);
            vo.setType(LOCAL_TENANT_TYPE);
        }
        // Counts every row in the user table, not only this tenant's members; Math.toIntExact
        // throws ArithmeticException past Integer.MAX_VALUE.
        vo.setMemberCount(Math.toIntExact(sysUserMapper.selectCount(null)));
        return vo;
    }

    /**
     * Maps roles case-insensitively to lowercase view roles: " Admin " becomes "admin", "GUEST"
     * becomes "viewer", and "USER", unknown or blank values become "member".
     */
    private String normalizeRole(String role) {
        if (!hasText(role)) {
            return "member";
        }
        return switch (role.trim().toUpperCase()) {
            case "OWNER", "ADMIN" -> role.trim().toLowerCase();
            case "VIEWER", "GUEST" -> "viewer";
            default -> "member";
        };
    }
}
