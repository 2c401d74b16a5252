-- Seed of the business-server replacement, member area (registration and password recovery): the
-- verification codes "sent" by SMS.
CREATE TABLE verify_codes (mobile VARCHAR(20), code VARCHAR(6), op_type VARCHAR(20), created TIMESTAMP, used INT);
