# Writes the stand-in speech model files served by the stand-in model host,
# since the real model can't be had. The "model" only transposes
# features [1, 64, T] to logits [1, T, 64] over a 64-token vocabulary.
import os

HERE = os.path.dirname(os.path.abspath(__file__))


def varint(n):
    out = b""
    while True:
        byte, n = n & 0x7F, n >> 7
        if not n:
            return out + bytes([byte])
        out += bytes([byte | 0x80])


def num(field, n):  # varint field
    return varint(field << 3) + varint(n)


def msg(field, data):  # length-delimited field
    if isinstance(data, str):
        data = data.encode()
    return varint(field << 3 | 2) + varint(len(data)) + data


def value(name, elem_type, dims):  # ValueInfoProto for a tensor
    shape = b"".join(msg(1, msg(2, d) if isinstance(d, str) else num(1, d))
                     for d in dims)
    return msg(1, name) + msg(2, msg(1, num(1, elem_type) + msg(2, shape)))


FLOAT, INT64, INTS = 1, 7, 7
perm = msg(1, "perm") + num(20, INTS) + b"".join(num(8, p) for p in (0, 2, 1))
node = msg(1, "features") + msg(2, "logits") + msg(4, "Transpose") + msg(5, perm)
graph = (msg(1, node) + msg(2, "stand_in")
         + msg(11, value("features", FLOAT, [1, 64, "T"]))
         + msg(11, value("feature_lengths", INT64, [1]))
         + msg(12, value("logits", FLOAT, [1, "T", 64])))
model = num(1, 8) + msg(2, "stand-in") + msg(7, graph) + msg(8, num(2, 13))


def write(name, data):
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(data)


write("v3_e2e_ctc.int8.onnx", model)
vocab = ["<blk> 0"] + ["\u2581b%d %d" % (i, i) for i in range(1, 64)]
write("v3_e2e_ctc_vocab.txt", ("\n".join(vocab) + "\n").encode("utf-8"))
write("silero_vad.onnx", b"stand-in voice activity model\n")
